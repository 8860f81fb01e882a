-- ebox_self: 网关自身配置与业务数据 (spring.datasource.self-db)
-- MariaDB 10.11. 可重复执行: 表已存在则保留, 种子行只在缺失时插入.
-- 用法: mariadb ebox_self < ebox_self.sql

SET NAMES utf8mb4;

-- 系统配置, SystemConfiguration 取第一行
CREATE TABLE IF NOT EXISTS system_config (
    id               INT          NOT NULL AUTO_INCREMENT,
    collect_interval INT          NOT NULL COMMENT '采集周期, 秒',
    timeout          INT          NOT NULL COMMENT '仪表响应超时, 秒',
    group_size       INT          NOT NULL COMMENT '同组节点每个批量请求的最大节点数',
    connect_num      INT          NOT NULL COMMENT '每个服务建立的连接数',
    project_name     VARCHAR(64)  NOT NULL COMMENT '项目名, 亦作 InfluxDB 库名与主题段',
    ebox_id          VARCHAR(64)  NOT NULL COMMENT '网关身份标识',
    area_id          INT          NULL,
    sleep            INT          NOT NULL DEFAULT 0 COMMENT '同一服务相邻请求间隔, 毫秒',
    name             VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

INSERT INTO system_config (collect_interval, timeout, group_size, connect_num, project_name, ebox_id, area_id, sleep, name)
SELECT 5, 3, 10, 1, 'demo', 'ebox-0001', 1, 20, 'ebox'
FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM system_config);

-- I/O 设备(服务), proto 存 ServerConfig.Proto 的名称
CREATE TABLE IF NOT EXISTS server_config (
    id          INT          NOT NULL AUTO_INCREMENT,
    name        VARCHAR(64)  NOT NULL,
    ip          VARCHAR(64)  NULL COMMENT '为空时按 mac 扫描得到',
    mac         VARCHAR(32)  NULL,
    server_port INT          NULL,
    enable      INT          NOT NULL DEFAULT 1,
    proto       VARCHAR(16)  NOT NULL DEFAULT 'MODBUS' COMMENT 'MODBUS, PACE, MODBUSTCP, RTU, PASSIVETCP, PASSIVETCPSR',
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 站(设备), node_tab 为 ebox_config 库中的节点表名
CREATE TABLE IF NOT EXISTS station (
    id                 INT          NOT NULL AUTO_INCREMENT,
    station_id         INT          NOT NULL COMMENT '站号(从站地址)',
    loop_url           VARCHAR(255) NULL,
    name               VARCHAR(128) NULL,
    area_id            INT          NULL,
    server_name        VARCHAR(64)  NOT NULL,
    node_tab           VARCHAR(64)  NULL,
    enable             INT          NOT NULL DEFAULT 1,
    func_code          INT          NULL,
    reverse            VARCHAR(8)   NOT NULL DEFAULT 'false',
    ct_ratio           INT          NULL,
    pt_ratio           INT          NULL,
    device_scene_id    INT          NULL,
    device_type_id     INT          NULL,
    device_model_id    INT          NULL,
    device_brand_id    INT          NULL,
    placement          VARCHAR(255) NULL,
    device_protocol_id BIGINT       NULL,
    PRIMARY KEY (id),
    KEY idx_station_server_name (server_name)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 设备协议: 遥测节点表 / 遥控表 (均在 ebox_config 库)
CREATE TABLE IF NOT EXISTS device_protocol (
    id                      BIGINT       NOT NULL AUTO_INCREMENT,
    device_name             VARCHAR(128) NULL,
    device_type             VARCHAR(64)  NULL,
    device_manufacturer     VARCHAR(128) NULL,
    device_model            VARCHAR(128) NULL,
    telemetry_table_name    VARCHAR(64)  NULL,
    telemetry_function_code INT          NULL,
    control_table_name      VARCHAR(64)  NULL,
    control_function_code   INT          NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 状态映射, type 存 StatusType 的名称 (IO, TEMPERATURE)
CREATE TABLE IF NOT EXISTS status_mapping (
    id           INT          NOT NULL AUTO_INCREMENT,
    server_name  VARCHAR(64)  NOT NULL,
    station_id   INT          NOT NULL,
    type         VARCHAR(16)  NOT NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    status_index INT          NOT NULL,
    PRIMARY KEY (id),
    KEY idx_status_mapping_server_station (server_name, station_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS io (
    id           INT          NOT NULL AUTO_INCREMENT,
    server_name  VARCHAR(64)  NOT NULL,
    station_id   INT          NOT NULL,
    status_index INT          NULL,
    ctrl_index   INT          NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 控制表
CREATE TABLE IF NOT EXISTS io_ctrl (
    id           INT          NOT NULL AUTO_INCREMENT,
    station_id   INT          NULL,
    server_name  VARCHAR(64)  NULL,
    status_index INT          NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    action_desc  VARCHAR(255) NULL,
    publish_data VARCHAR(255) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS simple_ctrl (
    id           INT          NOT NULL AUTO_INCREMENT,
    start_hex    VARCHAR(8)   NULL,
    hex_values   VARCHAR(512) NULL,
    server_name  VARCHAR(64)  NULL,
    station_id   INT          NULL,
    publish_data VARCHAR(255) NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS single_io_ctrl (
    id           INT          NOT NULL AUTO_INCREMENT,
    station_id   INT          NULL,
    server_name  VARCHAR(64)  NULL,
    status_index INT          NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    func_code    INT          NULL,
    publish_data VARCHAR(255) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS ch_ctrl (
    id           INT          NOT NULL AUTO_INCREMENT,
    server_name  VARCHAR(64)  NOT NULL,
    plc_id       VARCHAR(64)  NOT NULL,
    station_id   INT          NULL,
    status_index INT          NULL,
    loop_url     VARCHAR(255) NULL,
    node         VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 数据过滤: filter_type 为 Increment 或 Threshold_Value
CREATE TABLE IF NOT EXISTS data_filtering (
    id          INT            NOT NULL AUTO_INCREMENT,
    node        VARCHAR(64)    NOT NULL,
    filter_type VARCHAR(32)    NOT NULL,
    multiple    DOUBLE         NULL,
    max         DECIMAL(20, 6) NULL,
    min         DECIMAL(20, 6) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS camera_info (
    camera_id VARCHAR(64) NOT NULL,
    ip        VARCHAR(64) NOT NULL,
    net_port  INT         NOT NULL,
    PRIMARY KEY (camera_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS meter (
    id               INT          NOT NULL AUTO_INCREMENT,
    loop_url         VARCHAR(255) NULL,
    name             VARCHAR(128) NULL,
    enable           INT          NULL,
    ct_ratio         INT          NULL,
    pt_ratio         INT          NULL,
    data_source_id   INT          NULL,
    data_source_type VARCHAR(32)  NULL,
    device_scene_id  INT          NULL,
    device_type_id   INT          NULL,
    device_model_id  INT          NULL,
    device_brand_id  INT          NULL,
    placement        VARCHAR(255) NULL,
    area_id          INT          NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 区域, deleted 为逻辑删除标记 (0 启用, 1 删除)
CREATE TABLE IF NOT EXISTS area (
    area_id           BIGINT       NOT NULL AUTO_INCREMENT,
    area_name         VARCHAR(128) NULL,
    area_alias        VARCHAR(128) NULL,
    parent_id         BIGINT       NOT NULL DEFAULT 0 COMMENT '0 为根',
    area_type         VARCHAR(32)  NULL,
    creation_date     DATETIME     NULL,
    last_updated_date DATETIME     NULL,
    deleted           INT          NOT NULL DEFAULT 0,
    PRIMARY KEY (area_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS com_lookup_values (
    lookup_id         BIGINT       NOT NULL AUTO_INCREMENT,
    lookup_type       VARCHAR(64)  NOT NULL,
    lookup_value      VARCHAR(64)  NULL,
    meaning           VARCHAR(255) NULL,
    description       VARCHAR(255) NULL,
    attribute1        VARCHAR(255) NULL,
    attribute2        VARCHAR(255) NULL,
    attribute3        VARCHAR(255) NULL,
    attribute4        VARCHAR(255) NULL,
    attribute5        VARCHAR(255) NULL,
    created_by        BIGINT       NULL,
    last_updated_by   BIGINT       NULL,
    creation_date     DATETIME     NULL,
    last_updated_date DATETIME     NULL,
    sort              INT          NULL,
    PRIMARY KEY (lookup_id),
    KEY idx_com_lookup_values_type (lookup_type)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 回路 (DeviceLoopMapper 映射 deviceTimingControl.dto.DeviceLoop)
CREATE TABLE IF NOT EXISTS device_loop (
    loop_id                BIGINT       NOT NULL AUTO_INCREMENT,
    loop_name              VARCHAR(128) NULL,
    loop_url               VARCHAR(255) NULL,
    loop_type              VARCHAR(32)  NULL,
    device_id              INT          NULL,
    loop_load              VARCHAR(64)  NULL,
    load_unit              VARCHAR(32)  NULL,
    pid                    INT          NULL,
    aid                    INT          NULL,
    model_id               VARCHAR(64)  NULL,
    harmonic               INT          NULL,
    uniaxial               INT          NULL,
    switch_on              VARCHAR(64)  NULL,
    switch_off             VARCHAR(64)  NULL,
    switch_status          VARCHAR(64)  NULL,
    distant_status         VARCHAR(64)  NULL,
    error_status           VARCHAR(64)  NULL,
    busbar_temperature     INT          NULL,
    breaker_rated_current  INT          NULL,
    contact_wear           TINYINT(1)   NULL,
    app_control            TINYINT(1)   NULL,
    control_type           INT          NULL,
    master_area_id         INT          NULL,
    master_project_id      INT          NULL,
    is_virtual             TINYINT(1)   NULL,
    img                    VARCHAR(255) NULL,
    project_id             INT          NULL,
    transformer_hvs        INT          NULL,
    transformer_lvs        INT          NULL,
    building_id            INT          NULL,
    building_floor_id      INT          NULL,
    building_room_id       INT          NULL,
    item_id                INT          NULL,
    high_voltage_parent_id INT          NULL,
    break_device_id        INT          NULL,
    sort                   INT          NULL,
    PRIMARY KEY (loop_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 告警模板, template_id 由平台给出
CREATE TABLE IF NOT EXISTS alarm_template (
    template_id       BIGINT       NOT NULL,
    event_name        VARCHAR(255) NULL,
    event_description VARCHAR(512) NULL,
    level             VARCHAR(32)  NULL,
    event_class       VARCHAR(32)  NULL,
    alam_reason       VARCHAR(512) NULL,
    suggest           VARCHAR(512) NULL,
    name_remarks      VARCHAR(255) NULL,
    template_group    VARCHAR(64)  NULL,
    web_notice        INT          NULL,
    wechat_notice     INT          NULL,
    message_notice    INT          NULL,
    achieve           INT          NULL,
    enable            INT          NULL,
    enable_end_time   INT          NULL,
    default_end_time  DATETIME     NULL,
    judgment_mode     VARCHAR(32)  NULL,
    created_by        BIGINT       NULL,
    creation_date     DATETIME     NULL,
    last_updated_by   BIGINT       NULL,
    last_updated_date DATETIME     NULL,
    PRIMARY KEY (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS alarm_template_condition (
    condition_id        BIGINT         NOT NULL,
    condition_name      VARCHAR(255)   NULL,
    template_id         BIGINT         NULL,
    judgment_mode       VARCHAR(32)    NULL,
    duration            INT            NULL,
    source              VARCHAR(64)    NULL,
    judgment_conditions VARCHAR(32)    NULL,
    numeric_value       DECIMAL(20, 6) NULL,
    unit                VARCHAR(32)    NULL,
    created_by          BIGINT         NULL,
    creation_date       DATETIME       NULL,
    last_updated_by     BIGINT         NULL,
    last_updated_date   DATETIME       NULL,
    PRIMARY KEY (condition_id),
    KEY idx_alarm_template_condition_template (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 模板条件与回路的关联
CREATE TABLE IF NOT EXISTS alarm_template_device (
    id                BIGINT       NOT NULL AUTO_INCREMENT,
    template_id       BIGINT       NULL,
    project_id        BIGINT       NULL,
    condition_id      BIGINT       NULL,
    loop_id           BIGINT       NULL,
    loop_name         VARCHAR(128) NULL,
    loop_url          VARCHAR(255) NULL,
    created_by        BIGINT       NULL,
    creation_date     DATETIME     NULL,
    last_updated_by   BIGINT       NULL,
    last_updated_date DATETIME     NULL,
    PRIMARY KEY (id),
    KEY idx_alarm_template_device_template (template_id),
    KEY idx_alarm_template_device_condition (condition_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 模板与回路的关联 (v2)
CREATE TABLE IF NOT EXISTS alarm_template_device_n (
    id          BIGINT       NOT NULL AUTO_INCREMENT,
    template_id BIGINT       NULL,
    loop_name   VARCHAR(128) NULL,
    loop_url    VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_alarm_template_device_n_template (template_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS log (
    log_id       BIGINT       NOT NULL AUTO_INCREMENT,
    source_ip    VARCHAR(64)  NULL,
    log_content  TEXT         NULL,
    log_type     VARCHAR(32)  NULL,
    log_category VARCHAR(32)  NULL,
    log_date     DATETIME     NULL,
    PRIMARY KEY (log_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- InfluxDB 连接
CREATE TABLE IF NOT EXISTS influx_db_config (
    id       BIGINT       NOT NULL AUTO_INCREMENT,
    url      VARCHAR(255) NOT NULL,
    username VARCHAR(64)  NULL,
    password VARCHAR(64)  NULL,
    db_name  VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- MQTT 服务器, connection_type 为 subscribe 或 push
CREATE TABLE IF NOT EXISTS mqtt_broker (
    id              INT          NOT NULL AUTO_INCREMENT,
    name            VARCHAR(64)  NULL,
    broker_url      VARCHAR(255) NOT NULL,
    client_id       VARCHAR(128) NOT NULL,
    username        VARCHAR(64)  NULL,
    password        VARCHAR(64)  NULL,
    connection_type VARCHAR(16)  NOT NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS mqtt_subscription (
    id           INT          NOT NULL AUTO_INCREMENT,
    broker_id    INT          NOT NULL,
    topic        VARCHAR(255) NOT NULL,
    topic_format VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_mqtt_subscription_broker (broker_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS mqtt_push_configuration (
    id        INT NOT NULL AUTO_INCREMENT,
    broker_id INT NOT NULL,
    PRIMARY KEY (id),
    KEY idx_mqtt_push_configuration_broker (broker_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- JSON 映射规则, sub_id 为 mqtt_subscription.id
CREATE TABLE IF NOT EXISTS json_mapping_rule (
    id                     BIGINT       NOT NULL AUTO_INCREMENT,
    sub_id                 INT          NULL,
    json_path              VARCHAR(255) NULL,
    custom_name            VARCHAR(128) NULL,
    key_field              VARCHAR(128) NULL,
    value_field            VARCHAR(128) NULL,
    prefix                 VARCHAR(255) NULL,
    is_array               TINYINT(1)   NOT NULL DEFAULT 0,
    parent_path            VARCHAR(255) NULL,
    is_loop_data           TINYINT(1)   NOT NULL DEFAULT 0,
    loop_field             VARCHAR(128) NULL,
    parent_id              BIGINT       NULL,
    key_field_mapping_id   BIGINT       NULL,
    value_field_mapping_id BIGINT       NULL,
    PRIMARY KEY (id),
    KEY idx_json_mapping_rule_sub (sub_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 映射组
CREATE TABLE IF NOT EXISTS json_mapping_key (
    id   BIGINT       NOT NULL AUTO_INCREMENT,
    name VARCHAR(128) NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 映射值, group_id 为 json_mapping_key.id
CREATE TABLE IF NOT EXISTS json_mapping_value (
    id            BIGINT       NOT NULL AUTO_INCREMENT,
    group_id      BIGINT       NULL,
    mapping_name  VARCHAR(128) NULL,
    mapping_key   VARCHAR(255) NULL,
    mapping_value VARCHAR(255) NULL,
    PRIMARY KEY (id),
    KEY idx_json_mapping_value_group (group_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS resume (
    id         BIGINT   NOT NULL AUTO_INCREMENT,
    start_time DATETIME NULL,
    end_time   DATETIME NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 定时控制
CREATE TABLE IF NOT EXISTS schedule_setting (
    job_id                INT          NOT NULL AUTO_INCREMENT,
    task_delegation_id    INT          NULL,
    job_status            INT          NULL,
    open_cron_expression  VARCHAR(128) NULL,
    close_cron_expression VARCHAR(128) NULL,
    create_time           DATETIME     NULL,
    update_time           DATETIME     NULL,
    remark                VARCHAR(255) NULL,
    PRIMARY KEY (job_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS scheduling_loop (
    id                    INT          NOT NULL AUTO_INCREMENT,
    loop_url              VARCHAR(255) NULL,
    scheduling_setting_id INT          NULL,
    control_type          INT          NULL,
    PRIMARY KEY (id),
    KEY idx_scheduling_loop_setting (scheduling_setting_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 种子: Modbus 从站替身 stubs/modbus_slave.py (127.0.0.1:5020) 上的一个 MODBUS 服务与一个 MODBUSTCP 服务
INSERT IGNORE INTO server_config (id, name, ip, mac, server_port, enable, proto) VALUES
    (1, 'modbus-demo', '127.0.0.1', NULL, 5020, 1, 'MODBUS'),
    (2, 'modbustcp-demo', '127.0.0.1', NULL, 5020, 1, 'MODBUSTCP');

INSERT IGNORE INTO station (id, station_id, loop_url, name, area_id, server_name, node_tab, enable, func_code) VALUES
    (1, 1, 'M1/L1', 'Modbus 仪表 1', 1, 'modbus-demo', 'node_demo', 1, 3),
    (2, 2, 'M2/L1', 'Modbus TCP 仪表 2', 1, 'modbustcp-demo', 'node_demo', 1, 3);

-- IO 节点 DI 的第 2 位映射为回路 M1/L2 的 Sw 状态
INSERT IGNORE INTO status_mapping (id, server_name, station_id, type, loop_url, node, status_index) VALUES
    (1, 'modbus-demo', 1, 'IO', 'M1/L2/', 'Sw', 2);

-- 有功功率 P 超出 [0, 5000] 的值丢弃
INSERT IGNORE INTO data_filtering (id, node, filter_type, multiple, max, min) VALUES
    (1, 'P', 'Threshold_Value', NULL, 5000, 0);

-- 种子: 遥控. io_ctrl 1 对从站 1 的线圈 1 脉冲; simple_ctrl 1 向从站 1 寄存器 0x14 起写 2 个寄存器
INSERT IGNORE INTO io_ctrl (id, station_id, server_name, status_index, loop_url, node, action_desc, publish_data) VALUES
    (1, 1, 'modbus-demo', 1, 'M1/L3/', 'Sw', '合闸脉冲', '1');
INSERT IGNORE INTO simple_ctrl (id, start_hex, hex_values, server_name, station_id, publish_data, loop_url, node) VALUES
    (1, '0014', '00 01 00 02', 'modbus-demo', 1, '1', 'M1/L4/', 'Sw');

-- 种子: 设备协议, 站 1 的遥测节点表
INSERT IGNORE INTO device_protocol (id, device_name, device_type, device_manufacturer, device_model, telemetry_table_name, telemetry_function_code, control_table_name, control_function_code) VALUES
    (1, '多功能电表', 'METER', 'demo', 'M-1', 'node_demo', 3, 'control_demo', 6);
UPDATE station SET device_protocol_id = 1 WHERE id = 1 AND device_protocol_id IS NULL;

-- 种子: 三级区域与字典值
INSERT IGNORE INTO area (area_id, area_name, area_alias, parent_id, area_type, deleted) VALUES
    (1, '园区', 'park', 0, 'PARK', 0),
    (2, '一号楼', 'b1', 1, 'BUILDING', 0),
    (3, '一层配电室', 'b1-f1', 2, 'ROOM', 0),
    (4, '二号楼', 'b2', 1, 'BUILDING', 0);

INSERT IGNORE INTO com_lookup_values (lookup_id, lookup_type, lookup_value, meaning, description, sort) VALUES
    (1, 'Alarm_Template_Group', 'ELECTRIC', '电气', '电气告警', 1),
    (2, 'Alarm_Template_Group', 'COMM', '通信', '通信告警', 2),
    (3, 'Area_Type', 'PARK', '园区', '园区', 1),
    (4, 'Area_Type', 'BUILDING', '楼栋', '楼栋', 2),
    (5, 'Area_Type', 'ROOM', '房间', '房间', 3);

-- 种子: 单 IO 控制(线圈 2 / 从寄存器 0x16 起), 线圈控制(线圈 3, ctrlId 为 "服务名#PLC id"), 两路摄像头(本机 HTTP 端口)
INSERT IGNORE INTO single_io_ctrl (id, station_id, server_name, status_index, loop_url, node, func_code, publish_data) VALUES
    (1, 1, 'modbus-demo', 2, 'M1/L5/', 'Sw', 5, NULL),
    (2, 1, 'modbus-demo', 22, 'M1/L6/', 'Set', 16, NULL);
INSERT IGNORE INTO ch_ctrl (id, server_name, plc_id, station_id, status_index, loop_url, node) VALUES
    (1, 'modbus-demo', 'PLC1', 1, 3, 'M1/L7/', 'Sw');
INSERT IGNORE INTO camera_info (camera_id, ip, net_port) VALUES
    ('cam-1', '127.0.0.1', 8771),
    ('cam-2', '127.0.0.1', 8772);

-- 种子: 被动上报设备替身 stubs/passive_device.py (127.0.0.1:5023 PASSIVETCP, 127.0.0.1:5024 PASSIVETCPSR)
-- 网关连到设备, 设备每 3 s 主动推一帧: 站号 功能码 字节数 数据 CRC; PASSIVETCP 按站号+功能码匹配站
INSERT IGNORE INTO server_config (id, name, ip, mac, server_port, enable, proto) VALUES
    (5, 'passive-demo', '127.0.0.1', NULL, 5023, 1, 'PASSIVETCP'),
    (6, 'passivesr-demo', '127.0.0.1', NULL, 5024, 1, 'PASSIVETCPSR');

INSERT IGNORE INTO station (id, station_id, loop_url, name, area_id, server_name, node_tab, enable, func_code) VALUES
    (5, 5, 'T1/L1', '被动上报仪表 5', 1, 'passive-demo', 'node_passive', 1, 3),
    (6, 6, 'T2/L1', '被动上报仪表 6', 1, 'passivesr-demo', 'node_passive_sr', 1, 4);

-- 回路: 告警模板绑定的设备 (deviceId = loop_id); loop_url 带项目前缀, 去掉第一段即站的 loop_url
INSERT IGNORE INTO device_loop (loop_id, loop_name, loop_url, loop_type, project_id, sort) VALUES
    (1, 'Modbus 仪表 1 回路 1', 'demo/M1/L1', 'IN', 1, 1),
    (2, 'Modbus TCP 仪表 2 回路 1', 'demo/M2/L1', 'IN', 1, 2);

-- 种子: RTU 从站替身 stubs/rtu_slave.py (127.0.0.1:5021) 与 PACE 设备替身 stubs/pace_device.py (127.0.0.1:5022)
INSERT IGNORE INTO server_config (id, name, ip, mac, server_port, enable, proto) VALUES
    (3, 'rtu-demo', '127.0.0.1', NULL, 5021, 1, 'RTU'),
    (4, 'pace-demo', '127.0.0.1', NULL, 5022, 1, 'PACE');

-- RTU 站: 从站 1, 功能码 3 (保持寄存器), reverse 'true' 使 CRC 低字节在前 (Modbus RTU 从站所期望的顺序);
-- PACE 站: station_id 为 ADR, func_code 为 CID2 (66 = 0x42, 取模拟量)
INSERT IGNORE INTO station (id, station_id, loop_url, name, area_id, server_name, node_tab, enable, func_code, reverse) VALUES
    (3, 1, 'R1/L1', 'RTU 仪表 1', 1, 'rtu-demo', 'node_rtu', 1, 3, 'true'),
    (4, 1, 'P1/L1', 'PACE 设备 1', 1, 'pace-demo', 'node_pace', 1, 66, 'false');

-- 种子: MQTT 接入 (订阅 ingest/{loop}/data, 映射后推送到 LordaRa/{project}/{loop}/{key} 并写 InfluxDB 库 ingest,
-- 该库需事先建好: curl -XPOST 127.0.0.1:8086/query --data-urlencode 'q=CREATE DATABASE ingest')
INSERT IGNORE INTO mqtt_broker (id, name, broker_url, client_id, username, password, connection_type) VALUES
    (1, 'local-subscribe', 'tcp://127.0.0.1:1883', 'ebox-ingest-sub', 'ebox', 'ebox', 'subscribe'),
    (2, 'local-push', 'tcp://127.0.0.1:1883', 'ebox-ingest-push', 'ebox', 'ebox', 'push');
INSERT IGNORE INTO mqtt_subscription (id, broker_id, topic, topic_format) VALUES
    (1, 1, 'ingest/+/data', 'ingest/{loop}/data');
INSERT IGNORE INTO mqtt_push_configuration (id, broker_id) VALUES
    (1, 2);
INSERT IGNORE INTO json_mapping_key (id, name) VALUES
    (1, 'meter keys'),
    (2, 'switch state'),
    (3, 'temperature channels');
INSERT IGNORE INTO json_mapping_value (id, group_id, mapping_name, mapping_key, mapping_value) VALUES
    (1, 1, 'current', 'amp', 'Ia'),
    (2, 2, 'closed', 'on', '1'),
    (3, 2, 'open', 'off', '0'),
    (4, 3, 'channel 1', 't1', 'T1'),
    (5, 3, 'channel 2', 't2', 'T2');
INSERT IGNORE INTO json_mapping_rule (id, sub_id, json_path, custom_name, key_field, value_field, prefix, is_array, parent_path, is_loop_data, loop_field, parent_id, key_field_mapping_id, value_field_mapping_id) VALUES
    (1, 1, 'volt',         'Ua', 'volt', 'volt', NULL, 0, '$.meter', 0, NULL,   0, NULL, NULL),
    (2, 1, '$.meter.amp',  NULL, 'amp',  'amp',  NULL, 0, NULL,      0, NULL,   0, 1,    NULL),
    (3, 1, '$.meter.sw',   NULL, 'Sw',   'sw',   NULL, 0, NULL,      0, NULL,   0, NULL, 2),
    (4, 1, '$.temps[*]',   NULL, 'ch',   'v',    NULL, 1, NULL,      0, NULL,   0, 3,    NULL),
    (5, 1, '$.lines[*]',   NULL, 'name', 'val',  NULL, 1, NULL,      1, 'line', 0, NULL, NULL),
    (6, 1, '$.feeders[*]', NULL, NULL,   NULL,   NULL, 1, NULL,      0, NULL,   0, NULL, NULL),
    (7, 1, '$.loop',       NULL, 'loop', 'loop', NULL, 0, NULL,      1, NULL,   6, NULL, NULL),
    (8, 1, '$.kw',         'P',  'kw',   'kw',   NULL, 0, NULL,      0, NULL,   6, NULL, NULL);
INSERT IGNORE INTO influx_db_config (id, url, username, password, db_name) VALUES
    (1, 'http://127.0.0.1:8086', 'admin', 'admin', 'ingest');

-- 种子: 定时控制的回路(平台替身 stubs/platform.json 的控制组 11), 均作用于 Modbus 替身从站 1, 节点 SwitchOn:
-- M1/S1 IO 脉冲(开: 线圈 10, 关: 线圈 11), M1/S2 寄存器 0x30 写 1/0, M1/S3 线圈 12, M1/S4 从寄存器 0x31 写 5555/AAAA
INSERT IGNORE INTO io_ctrl (id, station_id, server_name, status_index, loop_url, node, action_desc, publish_data) VALUES
    (2, 1, 'modbus-demo', 10, 'M1/S1/', 'SwitchOn', '定时开', 'True'),
    (3, 1, 'modbus-demo', 11, 'M1/S1/', 'SwitchOn', '定时关', 'False');
INSERT IGNORE INTO simple_ctrl (id, start_hex, hex_values, server_name, station_id, publish_data, loop_url, node) VALUES
    (2, '0030', '00 01', 'modbus-demo', 1, 'True', 'M1/S2/', 'SwitchOn'),
    (3, '0030', '00 00', 'modbus-demo', 1, 'False', 'M1/S2/', 'SwitchOn');
INSERT IGNORE INTO single_io_ctrl (id, station_id, server_name, status_index, loop_url, node, func_code, publish_data) VALUES
    (3, 1, 'modbus-demo', 12, 'M1/S3/', 'SwitchOn', 5, NULL),
    (4, 1, 'modbus-demo', 49, 'M1/S4/', 'SwitchOn', 16, NULL);
