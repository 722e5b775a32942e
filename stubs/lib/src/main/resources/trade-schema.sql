-- Tables of the trade system stand-in (cn.mirevo.trade.service.stand): its students, classes and
-- class members, in the program's database. Tests and the start fill them.

CREATE TABLE IF NOT EXISTS trade_student (
    id BIGINT NOT NULL AUTO_INCREMENT,
    biz_id BIGINT NOT NULL,
    corp_id VARCHAR(64) NULL,
    num VARCHAR(64) NULL COMMENT '学号',
    name VARCHAR(128) NULL,
    mobile VARCHAR(32) NULL,
    open_id VARCHAR(128) NULL,
    union_id VARCHAR(128) NULL,
    usage_num VARCHAR(64) NULL COMMENT '来源试卷用途编码',
    PRIMARY KEY (id),
    KEY idx_trade_student_biz_mobile (biz_id, mobile),
    KEY idx_trade_student_union_id (union_id),
    KEY idx_trade_student_open_id (open_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS trade_class (
    id BIGINT NOT NULL AUTO_INCREMENT,
    biz_id BIGINT NOT NULL,
    num VARCHAR(64) NOT NULL COMMENT '班级编码',
    name VARCHAR(128) NULL,
    branch_school_id BIGINT NULL COMMENT '校区',
    branch_school_name VARCHAR(128) NULL,
    exam_period VARCHAR(64) NULL COMMENT '授课期号',
    biz_unit_code VARCHAR(64) NULL,
    exam_type_code VARCHAR(64) NULL,
    class_start_date DATETIME NULL COMMENT '开班日期',
    teacher_id BIGINT NULL COMMENT '授课人',
    supervisor_id BIGINT NULL COMMENT '督学',
    PRIMARY KEY (id),
    KEY idx_trade_class_biz (biz_id),
    KEY idx_trade_class_num (num)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS trade_class_student (
    class_id BIGINT NOT NULL,
    student_id BIGINT NOT NULL,
    PRIMARY KEY (class_id, student_id),
    KEY idx_trade_class_student_student (student_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4;
