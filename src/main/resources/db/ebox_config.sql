-- ebox_config: 节点表、遥控表与 js 回调 (spring.datasource.config-db)
-- MariaDB 10.11. 可重复执行: 表已存在则保留, 种子行按主键只插入一次.
-- 用法: mariadb ebox_config < ebox_config.sql
--
-- 节点表: 每个设备(站)一张, 表名写在 ebox_self.station.node_tab (或 device_protocol.telemetry_table_name),
-- 列与 entity.RequestNode 对应. enable: 0 停用, 1 读(采集, listR), 2 写(listW).
-- type 为 entity.DataType 的名称; start_hex 为寄存器起始地址(16 进制); data_len 为寄存器个数;
-- groups 相同的节点合并为批量请求(每批至多 system_config.group_size 个), 为空则单独请求.
-- 遥控表: 每个设备协议一张, 表名写在 ebox_self.device_protocol.control_table_name, 列与 entity.ControlProtocol 对应.

SET NAMES utf8mb4;

-- js 寄存器回调方法, 按 script_func 查找
CREATE TABLE IF NOT EXISTS func (
    id          INT          NOT NULL AUTO_INCREMENT,
    script_func VARCHAR(128) NOT NULL,
    js_script   TEXT         NULL,
    PRIMARY KEY (id),
    UNIQUE KEY uk_func_script_func (script_func)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 示例节点表
CREATE TABLE IF NOT EXISTS node_demo (
    id          INT          NOT NULL AUTO_INCREMENT,
    node        VARCHAR(64)  NOT NULL,
    `desc`      VARCHAR(255) NULL,
    start_hex   VARCHAR(8)   NOT NULL,
    data_len    INT          NOT NULL DEFAULT 1,
    type        VARCHAR(32)  NOT NULL,
    coefficient DOUBLE       NOT NULL DEFAULT 1,
    script_func VARCHAR(128) NULL,
    enable      INT          NOT NULL DEFAULT 1,
    `groups`    INT          NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT IGNORE INTO node_demo (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'Ua', 'A相电压', '0000', 1, 'SHORT', 0.1, NULL, 1, 1),
    (2, 'Ub', 'B相电压', '0001', 1, 'U_SHORT', 0.1, NULL, 1, 1),
    (3, 'P', '有功功率', '0002', 2, 'INT', 0.01, NULL, 1, 1),
    (4, 'Q', '无功功率', '0004', 2, 'EXCH_INT', 1, NULL, 1, 1),
    (5, 'F', '频率', '0006', 2, 'FLOAT', 1, NULL, 1, 1),
    (6, 'PF', '功率因数', '0008', 2, 'EXCH_FLOAT', 1, NULL, 1, 1),
    (7, 'Sw', '合闸', '000A', 1, 'BOOL', 1, NULL, 1, NULL),
    (8, 'Code', '状态码', '000B', 1, 'HEX', 1, NULL, 1, NULL),
    (9, 'Bits', '开关量', '000C', 1, 'BIN', 1, NULL, 1, NULL),
    (10, 'T', '温度(华氏)', '000D', 1, 'SHORT', 1, 'fahrenheit', 1, NULL),
    (11, 'DI', 'IO 输入', '000E', 1, 'IO', 1, NULL, 1, NULL);

INSERT IGNORE INTO func (id, script_func, js_script) VALUES
    (1, 'fahrenheit', 'function fahrenheit(v) { return v * 1.8 + 32; }');

-- 充电桩历史订单节点表 (charging TcpServerHandler 读取), 结构同节点表
CREATE TABLE IF NOT EXISTS charging_history_charging (
    id          INT          NOT NULL AUTO_INCREMENT,
    node        VARCHAR(64)  NOT NULL,
    `desc`      VARCHAR(255) NULL,
    start_hex   VARCHAR(8)   NOT NULL,
    data_len    INT          NOT NULL DEFAULT 1,
    type        VARCHAR(32)  NOT NULL,
    coefficient DOUBLE       NOT NULL DEFAULT 1,
    script_func VARCHAR(128) NULL,
    enable      INT          NOT NULL DEFAULT 1,
    `groups`    INT          NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 示例遥控表
CREATE TABLE IF NOT EXISTS control_demo (
    id            INT          NOT NULL AUTO_INCREMENT,
    open_address  VARCHAR(16)  NULL,
    close_address VARCHAR(16)  NULL,
    open_value    VARCHAR(64)  NULL,
    close_value   VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
