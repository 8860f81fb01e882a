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
CREATE TABLE IF NOT EXISTS charging_history_charging LIKE node_demo;

-- 示例遥控表
CREATE TABLE IF NOT EXISTS control_demo (
    id            INT          NOT NULL AUTO_INCREMENT,
    open_address  VARCHAR(16)  NULL,
    close_address VARCHAR(16)  NULL,
    open_value    VARCHAR(64)  NULL,
    close_value   VARCHAR(64)  NULL,
    PRIMARY KEY (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

-- 被动上报设备的节点表: 一组(groups = 1), 一帧的数据从首节点地址起依次解析
CREATE TABLE IF NOT EXISTS node_passive LIKE node_demo;
CREATE TABLE IF NOT EXISTS node_passive_sr LIKE node_demo;

INSERT IGNORE INTO node_passive (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'U', '电压', '0000', 1, 'SHORT', 0.1, NULL, 1, 1),
    (2, 'I', '电流', '0001', 1, 'U_SHORT', 0.01, NULL, 1, 1),
    (3, 'Energy', '电能', '0002', 2, 'INT', 0.01, NULL, 1, 1),
    (4, 'Temp', '温度', '0004', 2, 'FLOAT', 1, NULL, 1, 1);

INSERT IGNORE INTO node_passive_sr (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'U', '电压', '0000', 1, 'SHORT', 0.1, NULL, 1, 1),
    (2, 'I', '电流', '0001', 1, 'U_SHORT', 0.01, NULL, 1, 1),
    (3, 'Count', '计数', '0002', 2, 'U_INT', 1, NULL, 1, 1);

-- 充电桩历史订单(0x0E)的字段: 按 start_hex(信息体内字节偏移)顺序依次读 data_len 字节, type 为 INT/BCD/ASCII.
-- 0x8E 应答取偏移 0 的充电类型、偏移 3 起 20 字节的卡号和节点 chargingNumber 的值
INSERT IGNORE INTO charging_history_charging (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'chargingType', '充电类型', '0000', 1, 'INT', 1, NULL, 1, NULL),
    (2, 'gunNo', '枪号', '0001', 1, 'INT', 1, NULL, 1, NULL),
    (3, 'cardType', '卡类型', '0002', 1, 'INT', 1, NULL, 1, NULL),
    (4, 'cardNumber', '卡号', '0003', 20, 'ASCII', 1, NULL, 1, NULL),
    (5, 'chargingNumber', '充电流水号', '0017', 4, 'INT', 1, NULL, 1, NULL),
    (6, 'startTime', '开始时间', '001B', 7, 'BCD', 1, NULL, 1, NULL),
    (7, 'endTime', '结束时间', '0022', 7, 'BCD', 1, NULL, 1, NULL),
    (8, 'energy', '充电电量', '0029', 4, 'INT', 1, NULL, 1, NULL),
    (9, 'amount', '充电金额', '002D', 4, 'INT', 1, NULL, 1, NULL),
    (10, 'stopReason', '停止原因', '0031', 1, 'INT', 1, NULL, 1, NULL);

-- RTU 替身从站 1 的节点表 (stubs/rtu_slave.json 的 holding 0-9)
CREATE TABLE IF NOT EXISTS node_rtu LIKE node_demo;

INSERT IGNORE INTO node_rtu (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'Ua', 'A相电压', '0000', 1, 'SHORT', 0.1, NULL, 1, 1),
    (2, 'Ia', 'A相电流', '0001', 1, 'U_SHORT', 0.01, NULL, 1, 1),
    (3, 'P', '有功功率', '0002', 2, 'INT', 0.01, NULL, 1, 1),
    (4, 'F', '频率', '0004', 2, 'FLOAT', 1, NULL, 1, 1),
    (5, 'PF', '功率因数', '0006', 2, 'EXCH_FLOAT', 1, NULL, 1, 1),
    (6, 'E', '电能', '0008', 2, 'EXCH_INT', 1, NULL, 1, NULL);

-- PACE 替身设备 ADR 1 的节点表: CID2 0x42 应答 INFO 中 DATAFLAG 之后的字段, 按 start_hex(字节偏移)顺序解码
CREATE TABLE IF NOT EXISTS node_pace LIKE node_demo;

INSERT IGNORE INTO node_pace (id, node, `desc`, start_hex, data_len, type, coefficient, script_func, enable, `groups`) VALUES
    (1, 'Ua', 'A相电压', '0000', 1, 'U_SHORT', 0.1, NULL, 1, NULL),
    (2, 'Ub', 'B相电压', '0002', 1, 'U_SHORT', 0.1, NULL, 1, NULL),
    (3, 'Ia', 'A相电流', '0004', 1, 'SHORT', 0.01, NULL, 1, NULL),
    (4, 'T', '温度', '0006', 2, 'FLOAT', 1, NULL, 1, NULL),
    (5, 'E', '电能', '000A', 2, 'U_INT', 0.1, NULL, 1, NULL);
