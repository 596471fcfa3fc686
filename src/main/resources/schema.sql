CREATE TABLE IF NOT EXISTS ourinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null unique,
    ShortName_ varchar(30),
    Name_ varchar(80)
);
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_) VALUES ('911001', '演示公司', '演示公司');

CREATE TABLE IF NOT EXISTS s_userinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null unique,
    Name_ varchar(30)
);
INSERT IGNORE INTO s_userinfo (CorpNo_, Code_, Name_) VALUES ('911001', '91100101', '管理员');

CREATE TABLE IF NOT EXISTS cusinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    ShortName_ varchar(30),
    Name_ varchar(80),
    UNIQUE KEY IX_cusinfo_code (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS CusCare (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(8) not null,
    CusCode_ varchar(10),
    Mobile_ varchar(20),
    TalkLength_ int,
    Matter_ varchar(30),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    KEY IX_CusCare_date (CorpNo_, AppDate_)
);
