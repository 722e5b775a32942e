-- user centre: businesses, organisation tree, users, roles, applets, white list, operation log

CREATE TABLE IF NOT EXISTS ta_business_customer (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '商户编号',
    name VARCHAR(128) NOT NULL COMMENT '商户名称',
    status INT NOT NULL DEFAULT 1 COMMENT '1:正常 2:禁用 3:过期',
    type INT NULL COMMENT '客户类型',
    product_type INT NULL COMMENT '产品类型',
    expiry_date DATETIME NOT NULL DEFAULT '2099-12-31 23:59:59' COMMENT '到期时间',
    is_del TINYINT NOT NULL DEFAULT 0,
    created_by BIGINT NULL,
    created_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    last_updated_by BIGINT NULL,
    last_update_date DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='商户';

CREATE TABLE IF NOT EXISTS ta_organization (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    business_customer_id BIGINT NOT NULL COMMENT '商户id',
    name VARCHAR(128) NOT NULL COMMENT '部门名称',
    pid BIGINT NOT NULL DEFAULT 0 COMMENT '上级部门id, 根节点为0',
    level INT NOT NULL DEFAULT 0,
    symbol VARCHAR(32) NULL,
    creator_id BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updator_id BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz_pid (business_customer_id, pid),
    KEY idx_pid_name (pid, name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='组织架构';

-- mobile is the login name (unique across businesses); the built-in system account has none
CREATE TABLE IF NOT EXISTS ta_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL COMMENT '商户id',
    name VARCHAR(128) NOT NULL,
    mobile VARCHAR(64) NULL COMMENT '手机号(登录名)',
    password VARCHAR(128) NULL,
    sex INT NULL,
    avatar VARCHAR(512) NULL,
    node_id BIGINT NULL COMMENT '所属部门id',
    disabled TINYINT NOT NULL DEFAULT 0,
    password_error_times INT NOT NULL DEFAULT 0,
    is_system TINYINT NOT NULL DEFAULT 0,
    is_del TINYINT NOT NULL DEFAULT 0,
    creator_id BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    updator_id BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_mobile (mobile),
    KEY idx_biz_node (biz_id, node_id),
    KEY idx_node (node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户';

CREATE TABLE IF NOT EXISTS ta_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL COMMENT '商户id',
    name VARCHAR(128) NOT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='角色';

-- one row per (user, role, managed department); manage_node_id is null for a role without departments
CREATE TABLE IF NOT EXISTS ta_user_role (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NULL COMMENT '商户id',
    user_id BIGINT NOT NULL,
    role_id BIGINT NOT NULL,
    manage_node_id BIGINT NULL COMMENT '管理的部门id',
    creator_id BIGINT NULL,
    is_deleted TINYINT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_user (user_id),
    KEY idx_manage_node (manage_node_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='用户角色';

CREATE TABLE IF NOT EXISTS ta_applet_info (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL COMMENT '商户id',
    corp_id VARCHAR(128) NULL COMMENT '企业id',
    app_id VARCHAR(64) NOT NULL COMMENT '小程序appId',
    secret VARCHAR(128) NULL COMMENT '小程序密钥',
    is_deleted TINYINT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_app_id (app_id),
    KEY idx_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='小程序信息';

CREATE TABLE IF NOT EXISTS ta_white_list (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL,
    biz_id BIGINT NOT NULL COMMENT '商户id',
    mobile VARCHAR(32) NOT NULL,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    is_deleted TINYINT NOT NULL DEFAULT 0,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_mobile (biz_id, mobile)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='资源手机号白名单';

CREATE TABLE IF NOT EXISTS ta_op_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL,
    biz_id BIGINT NOT NULL COMMENT '商户id',
    op_type INT NOT NULL COMMENT '操作类型',
    op_id BIGINT NULL COMMENT '操作人',
    op_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    content TEXT NULL COMMENT '操作内容(json)',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='操作日志';

-- question bank: questions, question sources, knowledge tree, statistics, difficulty settings,
-- question import tasks, exam usages

-- a single question and a material question point parent_id at their own id; material
-- sub-questions point it at the material question
CREATE TABLE IF NOT EXISTS ta_questions (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '题目编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    parent_id BIGINT NOT NULL DEFAULT 0 COMMENT '父题目id',
    material_seq INT NOT NULL DEFAULT 0 COMMENT '材料小题序号',
    type INT NOT NULL COMMENT '题目类型',
    full_text LONGTEXT NULL COMMENT '全文检索文本',
    source_exam_id BIGINT NULL COMMENT '题源id',
    acknowledge_ids VARCHAR(2048) NULL COMMENT '知识点id, 逗号分隔',
    init_difficulty INT NULL COMMENT '初始难度',
    material LONGTEXT NULL,
    description LONGTEXT NULL,
    options LONGTEXT NULL,
    explanation LONGTEXT NULL,
    answer TEXT NULL,
    explanation_video VARCHAR(1024) NULL COMMENT '解析视频地址',
    docx_material LONGTEXT NULL,
    docx_description LONGTEXT NULL,
    docx_options LONGTEXT NULL,
    docx_explanation LONGTEXT NULL,
    html_material LONGTEXT NULL,
    html_description LONGTEXT NULL,
    html_options LONGTEXT NULL COMMENT '选项(json)',
    html_explanation LONGTEXT NULL,
    difficulty DECIMAL(10,5) NOT NULL DEFAULT 0 COMMENT '正确率',
    enabled INT NOT NULL DEFAULT 1,
    wrong_count INT NOT NULL DEFAULT 0,
    finish_count INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz (biz_id),
    KEY idx_parent (parent_id),
    KEY idx_biz_source_exam (biz_id, source_exam_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='题目';

CREATE TABLE IF NOT EXISTS ta_question_knowledge_rel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NULL,
    biz_id BIGINT NOT NULL COMMENT '企业id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    acknowledge_id BIGINT NOT NULL COMMENT '知识点id',
    enabled INT NOT NULL DEFAULT 1,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_question (question_id),
    KEY idx_biz_knowledge (biz_id, acknowledge_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='题目知识点关联';

CREATE TABLE IF NOT EXISTS ta_question_source (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '题源编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    source_type INT NOT NULL COMMENT '题源类型',
    source_name VARCHAR(255) NOT NULL COMMENT '题源名称',
    enabled INT NOT NULL DEFAULT 1,
    create_name VARCHAR(128) NULL COMMENT '创建人姓名',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_name_type (biz_id, source_name, source_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='题源';

CREATE TABLE IF NOT EXISTS ta_knowledge_point (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '知识点编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    name VARCHAR(255) NOT NULL COMMENT '知识点名称',
    pid BIGINT NOT NULL DEFAULT 0 COMMENT '上级知识点id, 根节点为0',
    level INT NOT NULL DEFAULT 0 COMMENT '层级, 从0开始',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_pid (biz_id, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='知识点';

-- one row per knowledge point, question and class exam (0 outside an exam): batchInsert is an
-- insert-or-update on uk_knowledge_question_exam
CREATE TABLE IF NOT EXISTS ta_knowledge_static (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NULL,
    biz_id BIGINT NOT NULL COMMENT '企业id',
    knowledge_id BIGINT NOT NULL COMMENT '知识点id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    class_exam_id BIGINT NOT NULL DEFAULT 0 COMMENT '班级考试id',
    wrong_count INT NOT NULL DEFAULT 0,
    finish_count INT NOT NULL DEFAULT 0,
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_knowledge_question_exam (knowledge_id, question_id, class_exam_id),
    KEY idx_biz_exam (biz_id, class_exam_id),
    KEY idx_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='知识点题目作答统计';

-- one row per class, class exam, student and knowledge point: batchInsert is an
-- insert-or-update on uk_user_knowledge
CREATE TABLE IF NOT EXISTS ta_user_knowledge_static (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NULL,
    biz_id BIGINT NOT NULL COMMENT '企业id',
    user_id BIGINT NOT NULL COMMENT '学员id',
    class_id BIGINT NOT NULL DEFAULT 0 COMMENT '班级id',
    class_exam_id BIGINT NOT NULL DEFAULT 0 COMMENT '班级考试id',
    knowledge_id BIGINT NOT NULL COMMENT '知识点id',
    wrong_count INT NOT NULL DEFAULT 0,
    finish_count INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_user_knowledge (user_id, class_id, class_exam_id, knowledge_id),
    KEY idx_biz_user (biz_id, user_id),
    KEY idx_biz_class (biz_id, class_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员知识点作答统计';

-- one row per business; without a row the code uses 30 / 30 / 70
CREATE TABLE IF NOT EXISTS ta_difficulty_degree (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NULL,
    biz_id BIGINT NOT NULL COMMENT '企业id',
    least_answer_count INT NOT NULL DEFAULT 30 COMMENT '按正确率计算难度的最少作答次数',
    min_right_count INT NOT NULL DEFAULT 30 COMMENT '正确率下限(百分比)',
    max_right_count INT NOT NULL DEFAULT 70 COMMENT '正确率上限(百分比)',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='难度系数配置';

CREATE TABLE IF NOT EXISTS ta_import_question_task (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '任务编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='导入题目任务';

-- details arrive from the caller with only the import fields set, so batchInsert leaves
-- have_deal, create_time and update_time to their defaults
CREATE TABLE IF NOT EXISTS ta_import_question_task_detail (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '明细编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    task_id BIGINT NOT NULL COMMENT '任务id',
    seq INT NULL COMMENT '序号',
    question_json LONGTEXT NULL COMMENT '导入的题目(json)',
    similarity_question_num VARCHAR(64) NULL COMMENT '最相似的已有题目编号',
    similarity DECIMAL(10,4) NULL COMMENT '相似度',
    final_question_num VARCHAR(64) NULL COMMENT '处理后的题目编号',
    have_deal INT NOT NULL DEFAULT 0 COMMENT '是否已处理',
    op_type INT NULL COMMENT '处理方式',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_task (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='导入题目任务明细';

CREATE TABLE IF NOT EXISTS ta_exam_usage (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '用途编号',
    biz_id BIGINT NOT NULL COMMENT '企业id',
    name VARCHAR(255) NOT NULL COMMENT '用途名称',
    pid BIGINT NOT NULL DEFAULT 0 COMMENT '上级用途id, 根节点为0',
    seq INT NOT NULL DEFAULT 0 COMMENT '同级排序',
    enabled INT NOT NULL DEFAULT 1,
    is_wantiku TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否为万题库用途',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_pid (biz_id, pid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='试卷用途';

-- exam papers, class exams, results, ranks, error book, collects, notes

CREATE TABLE IF NOT EXISTS ta_exam (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '试卷编号',
    biz_id BIGINT NOT NULL COMMENT '商户id',
    exam_name VARCHAR(255) NOT NULL DEFAULT '' COMMENT '试卷名称',
    usage_id BIGINT NULL COMMENT '试卷用途id',
    generate_type INT NULL COMMENT '生成来源',
    smart_cfg LONGTEXT NULL COMMENT '智能组卷配置(json)',
    questions_count INT NOT NULL DEFAULT 0 COMMENT '题目总数',
    total_score DECIMAL(10,2) NOT NULL DEFAULT 0 COMMENT '试卷总分',
    exam_questions_url VARCHAR(1024) NOT NULL DEFAULT '' COMMENT '试卷题目文件地址',
    exam_explaination_url VARCHAR(1024) NOT NULL DEFAULT '' COMMENT '试卷解析文件地址',
    exam_full_url VARCHAR(1024) NOT NULL DEFAULT '' COMMENT '整卷文件地址',
    have_answer INT NOT NULL DEFAULT 0 COMMENT '是否已出解析',
    student_exam_count INT NOT NULL DEFAULT 0 COMMENT '作答学员数',
    exam_count INT NOT NULL DEFAULT 0 COMMENT '作答次数',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    enabled INT NOT NULL DEFAULT 1 COMMENT '是否有效',
    fk_id VARCHAR(128) NULL COMMENT '外部关联id',
    shelf_status INT NOT NULL DEFAULT 0 COMMENT '上下架状态',
    public_explanation_status INT NOT NULL DEFAULT 0 COMMENT '公开解析状态',
    is_wantiku TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否为万题库试卷',
    UNIQUE KEY uk_num (num),
    KEY idx_biz_usage (biz_id, usage_id),
    KEY idx_biz_name (biz_id, exam_name),
    KEY idx_biz_fk (biz_id, fk_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='作业试卷';

CREATE TABLE IF NOT EXISTS ta_exam_part (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    exam_id BIGINT NOT NULL COMMENT '试卷id',
    parent_id BIGINT NOT NULL DEFAULT 0 COMMENT '上级部分id, 1级为0',
    level INT NOT NULL COMMENT '1:部分 2:章节',
    level_name VARCHAR(255) NOT NULL DEFAULT '' COMMENT '名称',
    seq INT NULL COMMENT '排序',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_exam (biz_id, exam_id),
    KEY idx_exam (exam_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='试卷部分/章节';

CREATE TABLE IF NOT EXISTS ta_exam_questions_rel (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    exam_id BIGINT NOT NULL COMMENT '试卷id',
    part_id BIGINT NULL COMMENT '所属章节id',
    question_id BIGINT NULL COMMENT '题目id',
    score DECIMAL(10,2) NULL COMMENT '分值',
    seq INT NULL COMMENT '题号',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_exam (exam_id),
    KEY idx_question (question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='试卷题目关联';

-- referenced only by exam id (existExam / queryExamUseCount)
CREATE TABLE IF NOT EXISTS ta_answer_draft (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    exam_id BIGINT NOT NULL COMMENT '试卷id',
    KEY idx_exam (exam_id),
    KEY idx_biz_exam (biz_id, exam_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='作答草稿';

-- no caller reads or writes any column besides the id
CREATE TABLE IF NOT EXISTS ta_exam_draft (
    id BIGINT AUTO_INCREMENT PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='试卷草稿';

CREATE TABLE IF NOT EXISTS ta_class_exam (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '班级考试编号',
    biz_id BIGINT NOT NULL,
    class_id BIGINT NOT NULL COMMENT '班级id',
    exam_id BIGINT NOT NULL COMMENT '试卷id',
    type INT NOT NULL DEFAULT 1 COMMENT '1:作业 2:模考',
    deadline DATETIME NULL COMMENT '截止时间',
    public_explanation_status INT NOT NULL DEFAULT 0 COMMENT '公开讲解状态',
    exam_count INT NULL COMMENT '评测人数',
    max_score DECIMAL(10,2) NULL,
    min_score DECIMAL(10,2) NULL,
    average_score DECIMAL(10,2) NULL,
    right_rate DECIMAL(10,4) NULL COMMENT '正确率(0~1)',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_class_exam (biz_id, class_id, exam_id),
    KEY idx_exam (exam_id),
    KEY idx_create_time (create_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='班级考试';

-- class_id / class_exam_id are 0 for a result outside any class; the second unique key is what
-- insertOrIgnore and insertOrUpdate collide on (one result per class exam, user and exam)
CREATE TABLE IF NOT EXISTS ta_exam_result (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '考试结果编号',
    biz_id BIGINT NOT NULL,
    class_id BIGINT NOT NULL DEFAULT 0 COMMENT '班级id',
    exam_id BIGINT NOT NULL COMMENT '试卷id',
    class_exam_id BIGINT NOT NULL DEFAULT 0 COMMENT '班级考试id',
    user_id BIGINT NOT NULL COMMENT '学员id',
    exam_status INT NOT NULL DEFAULT 0 COMMENT '0:未扫码 1:已扫码 2:已提交',
    exam_score DECIMAL(10,2) NULL COMMENT '考试分数',
    exam_right_rate DECIMAL(10,4) NULL COMMENT '得分率(0~1)',
    exam_commit_time DATETIME NULL COMMENT '提交时间',
    teacher_remark VARCHAR(1024) NOT NULL DEFAULT '' COMMENT '老师评语',
    is_star INT NOT NULL DEFAULT 0 COMMENT '老师点赞',
    student_remark VARCHAR(1024) NOT NULL DEFAULT '' COMMENT '学员分析',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    UNIQUE KEY uk_class_exam_user_exam (class_exam_id, user_id, exam_id),
    KEY idx_biz_exam (biz_id, exam_id),
    KEY idx_biz_class_exam (biz_id, class_id, exam_id),
    KEY idx_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='考试结果';

CREATE TABLE IF NOT EXISTS ta_exam_ticket (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    class_exam_id BIGINT NOT NULL COMMENT '班级考试id',
    student_id BIGINT NOT NULL COMMENT '学员id',
    ticket_num VARCHAR(64) NOT NULL COMMENT '准考证号',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_class_exam_ticket (class_exam_id, ticket_num),
    KEY idx_class_exam_student (class_exam_id, student_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='准考证';

-- batchInsertOrUpdate collides on (class_exam_id, user_id)
CREATE TABLE IF NOT EXISTS ta_stu_class_exam_rank (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    class_exam_id BIGINT NOT NULL COMMENT '班级考试id',
    user_id BIGINT NOT NULL COMMENT '学员id',
    `rank` INT NULL COMMENT '排名',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_class_exam_user (class_exam_id, user_id),
    KEY idx_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员班级考试排名';

CREATE TABLE IF NOT EXISTS ta_stu_total_rank (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    finish_count INT NOT NULL DEFAULT 0 COMMENT '已完成题数',
    user_rank INT NULL COMMENT '排名, 未排名为空',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_user (biz_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员总排名';

CREATE TABLE IF NOT EXISTS ta_stu_rank_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    rank_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '排名时间',
    user_rank INT NULL COMMENT '排名',
    finish_count INT NULL COMMENT '已完成题数',
    rank_status INT NOT NULL DEFAULT 0 COMMENT '名次变化: 上次名次-本次名次',
    fk_id VARCHAR(64) NULL COMMENT '关联id',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_user_time (biz_id, user_id, rank_time),
    KEY idx_rank_time (rank_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员排名记录';

CREATE TABLE IF NOT EXISTS ta_error_book (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    is_deleted INT NOT NULL DEFAULT 0,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz_user_question (biz_id, user_id, question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='错题本';

-- batch_num ties together the records of one re-answer submission
CREATE TABLE IF NOT EXISTS ta_error_book_answer_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    batch_num VARCHAR(64) NOT NULL COMMENT '作答批次编号',
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    answer TEXT NULL COMMENT '学员答案',
    right_answer TEXT NULL COMMENT '正确答案',
    answer_is_right INT NOT NULL DEFAULT 0 COMMENT '1:正确 0:错误',
    is_deleted INT NOT NULL DEFAULT 0,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_batch (biz_id, batch_num),
    KEY idx_biz_user (biz_id, user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='错题重做记录';

CREATE TABLE IF NOT EXISTS ta_collect (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_user_question (biz_id, user_id, question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='题目收藏';

CREATE TABLE IF NOT EXISTS ta_stu_question_explain (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    num VARCHAR(64) NOT NULL COMMENT '编号',
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    question_id BIGINT NOT NULL COMMENT '题目id',
    explain_str TEXT NULL COMMENT '学员解析',
    urls TEXT NULL COMMENT '图片地址',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_num (num),
    KEY idx_biz_user_question (biz_id, user_id, question_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员题目解析';

CREATE TABLE IF NOT EXISTS ta_stu_note (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '学员id',
    note_date DATE NOT NULL COMMENT '笔记日期',
    note_str TEXT NULL COMMENT '笔记内容',
    urls TEXT NULL COMMENT '图片地址',
    is_deleted INT NOT NULL DEFAULT 0,
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_biz_user_date (biz_id, user_id, note_date),
    KEY idx_biz_date (biz_id, note_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='学员笔记';

CREATE TABLE IF NOT EXISTS ta_teach_comment (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    biz_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL COMMENT '点评老师id',
    note_id BIGINT NULL COMMENT '笔记id',
    comment_str TEXT NULL COMMENT '点评内容',
    create_by BIGINT NULL,
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    update_by BIGINT NULL,
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
    KEY idx_note (note_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='老师点评';

