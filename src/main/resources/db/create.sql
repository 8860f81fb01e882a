-- The two databases and the gateway's user (run as MariaDB's root)
CREATE DATABASE IF NOT EXISTS ebox_self DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ebox_config DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'ebox'@'localhost' IDENTIFIED BY 'ebox';
CREATE USER IF NOT EXISTS 'ebox'@'127.0.0.1' IDENTIFIED BY 'ebox';
GRANT ALL PRIVILEGES ON ebox_self.* TO 'ebox'@'localhost', 'ebox'@'127.0.0.1';
GRANT ALL PRIVILEGES ON ebox_config.* TO 'ebox'@'localhost', 'ebox'@'127.0.0.1';
FLUSH PRIVILEGES;
