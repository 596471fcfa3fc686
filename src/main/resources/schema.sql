CREATE TABLE IF NOT EXISTS ourinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null unique,
    ShortName_ varchar(30),
    Name_ varchar(80),
    Contact_ varchar(30),
    Address_ varchar(100),
    Tel_ varchar(30),
    Authentication_ bit default 0,
    IndustryCode_ varchar(10) default '',
    Status_ int default 1,
    ParentCorp_ varchar(10) default '',
    Logo_ varchar(255),
    BookImage_ varchar(255),
    Readme_ varchar(255),
    AttestCategory_ int default 0
);
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_) VALUES ('911001', '演示公司', '演示公司');
-- A second corp (supplier of the settings' one, linked by the effective card 9110020001 below).
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_, Contact_, Address_, Tel_, Readme_) VALUES ('911002', '演示供应商',
    '演示供应商有限公司', '王经理', '深圳市南山区科技园1号', '0755-86000000', '五金工具、电动工具、劳保用品');

CREATE TABLE IF NOT EXISTS s_userinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null unique,
    Name_ varchar(30),
    Mobile_ varchar(20),
    Role_ int default 0
);
INSERT IGNORE INTO s_userinfo (CorpNo_, Code_, Name_) VALUES ('911001', '91100101', '管理员');
INSERT IGNORE INTO s_userinfo (CorpNo_, Code_, Name_, Mobile_) VALUES ('911002', '91100201', '供应商管理员', '13900009112');

CREATE TABLE IF NOT EXISTS cusinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    ShortName_ varchar(30),
    Name_ varchar(80),
    PYCode_ varchar(30),
    ERPCode_ varchar(30),
    ERPSalesCode_ varchar(30),
    SalesCode_ varchar(10),
    SalesMode_ int not null default 0,
    SalesArea_ varchar(30),
    AreaLevel_ int not null default 0,
    CusAreaControl_ int not null default 0,
    OutUPLevel_ int not null default 1,
    CusType_ varchar(30),
    ObjType_ varchar(40),
    GroupCode_ varchar(30),
    DeptCode_ varchar(30),
    Contact_ varchar(30),
    Mobile_ varchar(30),
    Tel1_ varchar(30),
    Fax_ varchar(30),
    Email_ varchar(60),
    Area1_ varchar(30),
    Area2_ varchar(30),
    Area3_ varchar(30),
    Area4_ varchar(30),
    Area5_ varchar(120),
    Address_ varchar(255),
    Longitude_ varchar(20),
    Latitude_ varchar(20),
    Discount_ double not null default 1,
    InitAmount_ double not null default 0,
    AllowAmount_ double not null default 0,
    ChannelCostRate_ double not null default 0,
    Credit_ int not null default 0,
    Level_ varchar(10),
    RepayCode_ varchar(10),
    Currency_ varchar(10),
    FreightWay_ varchar(30),
    MonthDay_ int not null default 0,
    ArDay_ int not null default 0,
    PayType_ int not null default 0,
    TaxNo_ varchar(30),
    TaxRate_ double not null default 0,
    InvAddress_ varchar(255),
    CommonCusCode_ varchar(10),
    StockEntrustCorpNo_ varchar(10),
    EntrustCode_ varchar(30),
    AccCode_ varchar(30),
    VineCorp_ varchar(10),
    CardNo_ varchar(30),
    JoinDate_ date,
    Investment_ double not null default 0,
    CloseWallet_ tinyint(1) not null default 0,
    WalletAmount_ double not null default 0,
    GetLastUP_ tinyint(1) not null default 0,
    PayForFast_ tinyint(1) not null default 0,
    CusViewTop_ tinyint(1) not null default 0,
    EnableQuoteControl_ tinyint(1) not null default 0,
    IsEntrust_ tinyint(1) not null default 0,
    enable_create_owner_ tinyint(1) not null default 0,
    sub_corp_no_ varchar(10),
    Final_ tinyint(1) not null default 0,
    Disable_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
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

-- Customers (CusInfoEntity, TAppCusInfo stand-in; the project's SQL reads the other columns).

-- Responsible salesmen of customers (Cussales; TAppCusInfo.Append adds one).
CREATE TABLE IF NOT EXISTS CusSales (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    SalesCode_ varchar(10) not null,
    Level_ int not null default 1,
    Source_ int not null default 0,
    Status_ int not null default 1,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    KEY IX_CusSales (CorpNo_, CusCode_, SalesCode_)
);

-- Category grants of users (PdmTools.enableUserAccredit).
CREATE TABLE IF NOT EXISTS UserAccredit (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    ObjCode_ varchar(40) not null,
    KEY IX_UserAccredit (CorpNo_, UserCode_)
);

-- Categories of customers, suppliers and products (ObjectTypeEntity, PdmTools.getObjTypeList).
CREATE TABLE IF NOT EXISTS objtype (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(40) not null,
    Name_ varchar(50),
    Remark_ varchar(255),
    UNIQUE KEY IX_objtype (CorpNo_, Code_)
);
INSERT IGNORE INTO objtype (CorpNo_, Code_, Name_) VALUES ('911001', '1001', '客户分类'), ('911001', '1002', '供应商分类'),
    ('911001', '1003', '商品分类');

-- Member cards (VipCardEntity).
CREATE TABLE IF NOT EXISTS vipcard (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(20) not null,
    OldCode_ varchar(20),
    Phone_ varchar(30),
    Name_ varchar(50),
    Sex_ int not null default 0,
    PYCode_ varchar(30),
    Remark_ varchar(255),
    Status_ int not null default 0,
    Level_ int not null default 0,
    DisAcountType_ int not null default 0,
    Discount_ double not null default 1,
    IntegralRate_ int not null default 1,
    Exchange_ int not null default 0,
    Values_ int not null default 0,
    UseValues_ int not null default 0,
    Default_ tinyint(1) not null default 0,
    CusCode_ varchar(10),
    Tel1_ varchar(30),
    Area1_ varchar(30),
    Area2_ varchar(30),
    Area3_ varchar(30),
    Area4_ varchar(30),
    Area5_ varchar(120),
    Address_ varchar(255),
    Longitude_ varchar(20),
    Latitude_ varchar(20),
    BirthDay_ datetime,
    WxCode_ varchar(60),
    VineCorp_ varchar(10),
    LinkCard_ varchar(30),
    AmountToARRB_ tinyint(1) not null default 0,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UpdateKey_ varchar(38),
    UNIQUE KEY IX_vipcard (CorpNo_, Code_)
);

-- Member card points and top-up entries (VipcarddEntity).
CREATE TABLE IF NOT EXISTS VipCardD (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CardNo_ varchar(20) not null,
    CusCode_ varchar(10),
    TBDate_ date,
    TB_ varchar(4),
    TBNo_ varchar(20),
    Amount_ double not null default 0,
    Value_ double not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    KEY IX_VipCardD (CorpNo_, CardNo_)
);

-- Member card receivables per month (TAppCheckVipAR, card list; receipts and decreases post here).
CREATE TABLE IF NOT EXISTS vipamount (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CardNo_ varchar(20) not null,
    YM_ int not null,
    InitAmount_ double not null default 0,
    AddAmount_ double not null default 0,
    ActualAmount_ double not null default 0,
    AdjAmount_ double not null default 0,
    EndAmount_ double not null default 0,
    UNIQUE KEY IX_vipamount (CorpNo_, CardNo_, YM_)
);

-- Receipts (TAppTranAR) and receivable sheets such as RB decreases (TAppTranFY): head and lines.
CREATE TABLE IF NOT EXISTS ARCashH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    DueDate_ date,
    ObjCode_ varchar(10),
    ObjName_ varchar(30),
    CardNo_ varchar(20),
    BankName_ varchar(60),
    OriAmount_ double not null default 0,
    Amount_ double not null default 0,
    Currency_ varchar(10),
    ExRate_ double not null default 1,
    SalesCode_ varchar(10),
    Subject_ varchar(80),
    Offset_ tinyint(1) not null default 0,
    OffsetStatus_ tinyint(1) not null default 0,
    IsBE_ tinyint(1) not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UNIQUE KEY IX_ARCashH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS ARCashB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    Amount_ double not null default 0,
    Subject_ varchar(80),
    Remark_ varchar(255),
    KEY IX_ARCashB (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranFYH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    DueDate_ date,
    DeptCode_ varchar(10),
    CardNo_ varchar(20),
    SalesCode_ varchar(10),
    Currency_ varchar(10),
    ExRate_ double not null default 1,
    AccCode_ varchar(20),
    AccName_ varchar(60),
    OriAmount_ double not null default 0,
    IsBE_ tinyint(1) not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UNIQUE KEY IX_TranFYH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranFYB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    OriAmount_ double not null default 0,
    Subject_ varchar(80),
    Remark_ varchar(255),
    Final_ tinyint(1) not null default 0,
    KEY IX_TranFYB (CorpNo_, TBNo_)
);

-- Bank accounts of a corp (TAppBankInfo.getDefBank: the Default_ one).
CREATE TABLE IF NOT EXISTS BankInfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(20) not null,
    Name_ varchar(60),
    Default_ tinyint(1) not null default 0,
    UNIQUE KEY IX_BankInfo (CorpNo_, Code_)
);
INSERT IGNORE INTO BankInfo (CorpNo_, Code_, Name_, Default_) VALUES ('911001', 'B01', '基本户-工商银行', 1);

-- Places the geocoding stand-in knows (SvrGeocode): full address -> "lng,lat".
CREATE TABLE IF NOT EXISTS geo_place (
    UID_ bigint auto_increment primary key,
    address_ varchar(255) not null,
    location_ varchar(50) not null,
    UNIQUE KEY IX_geo_place (address_)
);
INSERT IGNORE INTO geo_place (address_, location_) VALUES ('广东省深圳市南山区科技园', '113.953,22.540'),
    ('陕西省西安市雁塔区高新路', '108.919,34.230');

-- Fishing-app users and their points at each shop (SvrCollect): category_ 0 earned, 1 spent.
CREATE TABLE IF NOT EXISTS t_diaoyou_user (
    UID_ bigint auto_increment primary key,
    user_code_ varchar(30) not null,
    name_ varchar(50),
    mobile_ varchar(20),
    UNIQUE KEY IX_t_diaoyou_user (user_code_)
);

CREATE TABLE IF NOT EXISTS t_diaoyou_integral (
    UID_ bigint auto_increment primary key,
    shop_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    category_ int not null default 0,
    integral_ int not null default 0,
    order_sn_ varchar(60),
    remark_ varchar(255),
    create_time_ datetime,
    KEY IX_t_diaoyou_integral (shop_no_, user_code_)
);

-- Fishing app (ApiIntegral, SvrLoginHistory, SvrMaterial, ApiUserMessagePush): users' anti-counterfeit checks
-- (order_sn_ = the barcode), logins, equipment (category_ one of the nine classes; final_ = audited) and shop pushes.
CREATE TABLE IF NOT EXISTS t_diaoyou_verify (
    UID_ bigint auto_increment primary key,
    shop_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    order_sn_ varchar(60) not null,
    integral_ int not null default 0,
    create_time_ datetime,
    KEY IX_t_diaoyou_verify (shop_no_, user_code_)
);

CREATE TABLE IF NOT EXISTS t_diaoyou_login (
    UID_ bigint auto_increment primary key,
    shop_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    clientIP_ varchar(40),
    Country_ varchar(30),
    Region_ varchar(30),
    City_ varchar(30),
    Isp_ varchar(30),
    LoginTime_ datetime,
    LogoutTime_ datetime,
    KEY IX_t_diaoyou_login (shop_no_, LoginTime_)
);

CREATE TABLE IF NOT EXISTS t_diaoyou_material (
    UID_ bigint auto_increment primary key,
    shop_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    category_ varchar(20),
    part_code_ varchar(30),
    desc_ varchar(100),
    spec_ varchar(100),
    price_ double not null default 0,
    self_ tinyint(1) not null default 0,
    final_ tinyint(1) not null default 0,
    integral_ int not null default 0,
    remark_ varchar(255),
    order_sn_ varchar(60),
    KEY IX_t_diaoyou_material (shop_no_, user_code_)
);

-- The own mall's copy of the shops synced to it (mall stand-in, /api/shopInfo): data_ holds all posted fields as JSON.
CREATE TABLE IF NOT EXISTS t_mall_shop (
    UID_ bigint auto_increment primary key,
    shop_code_ varchar(20) not null unique,
    corp_no_ varchar(10),
    shop_name_ varchar(80),
    status_ int,
    data_ text,
    update_time_ datetime
);

CREATE TABLE IF NOT EXISTS t_diaoyou_message (
    UID_ bigint auto_increment primary key,
    shop_no_ varchar(10) not null,
    title_ varchar(50),
    message_ varchar(255),
    activity_id_ bigint,
    create_time_ datetime
);

-- Anti-counterfeit codes of parts, their checks and failed checks (SvrAuthenticityStat, SvrUserAuthenticity).
CREATE TABLE IF NOT EXISTS partbarcode (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Barcode_ varchar(60) not null,
    PartCode_ varchar(30),
    Desc_ varchar(100),
    Spec_ varchar(100),
    Unit_ varchar(10),
    KEY IX_partbarcode (Barcode_)
);

CREATE TABLE IF NOT EXISTS t_part_barcode_verify (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Barcode_ varchar(60) not null,
    No_ int not null default 1,
    AppDate_ datetime,
    KEY IX_t_part_barcode_verify (CorpNo_, AppDate_)
);

CREATE TABLE IF NOT EXISTS t_part_barcode_verify_err (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Barcode_ varchar(60),
    AppDate_ datetime,
    Remark_ varchar(255),
    KEY IX_t_part_barcode_verify_err (CorpNo_, AppDate_)
);

-- Member activities (status_ = ActivityStatus ordinal), the members' submissions (RegistryStatus ordinal) and their images.
CREATE TABLE IF NOT EXISTS t_vip_activity_info (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(30),
    title_ varchar(100),
    content_ text,
    leader_ varchar(30),
    integral_ int not null default 0,
    status_ int not null default 0,
    start_time_ datetime,
    end_time_ datetime,
    remark_ varchar(255),
    final_ tinyint(1) not null default 0,
    create_user_ varchar(10),
    create_time_ datetime,
    modify_user_ varchar(10),
    modify_time_ datetime,
    KEY IX_t_vip_activity_info (corp_no_)
);

CREATE TABLE IF NOT EXISTS t_vip_activity_registry (
    UID_ bigint auto_increment primary key,
    activity_id_ bigint not null,
    corp_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    mobile_ varchar(20),
    name_ varchar(50),
    address_ varchar(255),
    title_ varchar(100),
    draft_ text,
    remark_ varchar(255),
    prize_ varchar(255),
    status_ int not null default 0,
    integral_ int not null default 0,
    create_user_ varchar(30),
    create_time_ datetime,
    modify_user_ varchar(30),
    modify_time_ datetime,
    KEY IX_t_vip_activity_registry (corp_no_, activity_id_, user_code_)
);

CREATE TABLE IF NOT EXISTS t_vip_activity_file (
    UID_ bigint auto_increment primary key,
    activity_id_ bigint not null,
    corp_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    oss_url_ varchar(255),
    create_user_ varchar(30),
    create_time_ datetime,
    modify_user_ varchar(30),
    modify_time_ datetime,
    KEY IX_t_vip_activity_file (corp_no_, activity_id_, user_code_)
);

-- Payment-collection plans (CusRepayPlanEntity).
CREATE TABLE IF NOT EXISTS t_cus_repay_plan (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    CusCode_ varchar(10),
    PayDate_ date,
    Summary_ varchar(100),
    Amount_ double not null default 0,
    Remark_ varchar(255),
    Finish_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UNIQUE KEY IX_t_cus_repay_plan (CorpNo_, Code_)
);

-- Credit limit applications (TB CA, SvrCreditLimitApply): head and its lines; CreditUID_ = the cuscreditlimit row a line set.
CREATE TABLE IF NOT EXISTS CreditApplyH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    SalesCode_ varchar(10),
    Amount_ double not null default 0,
    Status_ int not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UNIQUE KEY IX_CreditApplyH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS CreditApplyB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null,
    StartDate_ date,
    EndDate_ date,
    Amount_ double not null default 0,
    Remark_ varchar(255),
    CreditUID_ bigint,
    key IX_CreditApplyB (CorpNo_, TBNo_)
);

-- Options of a document type (TBOptions): whether its documents go through sign-off.
CREATE TABLE IF NOT EXISTS TBOptions (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null,
    WorkFlowEnabled_ tinyint(1) not null default 0,
    UNIQUE KEY IX_TBOptions (CorpNo_, TB_)
);

-- The users who sign documents of a type (wf_flowusers).
CREATE TABLE IF NOT EXISTS wf_flowusers (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null,
    Code_ varchar(10) not null
);

-- Sign-off steps of documents (SvrMyWorkFlow): Status_ 0 waiting, 1 agreed, 2 refused.
CREATE TABLE IF NOT EXISTS wf_flow (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null,
    TBNo_ varchar(20) not null,
    It_ int not null,
    Subject_ varchar(255),
    Remark_ varchar(255),
    Status_ int not null default 0,
    CheckUser_ varchar(10),
    CheckRemark_ varchar(255),
    CheckTime_ datetime,
    AppUser_ varchar(10),
    AppDate_ datetime,
    key IX_wf_flow (CorpNo_, TBNo_)
);

-- Customer contacts (CuscontactEntity).
CREATE TABLE IF NOT EXISTS CusContact (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    It_ int not null,
    Contact_ varchar(30),
    Mobile_ varchar(30),
    Email_ varchar(60),
    QQ_ varchar(30),
    Birthday_ date,
    ReminderType_ int not null default 0,
    InputBirthday_ varchar(20),
    ReminderBirthday_ varchar(10),
    CorporateCard_ varchar(255),
    Remark_ varchar(255),
    UNIQUE KEY IX_CusContact (CorpNo_, CusCode_, It_)
);

-- Customer wallet movements (CusinfoWalletDetailEntity).
CREATE TABLE IF NOT EXISTS t_cusinfo_wallet_detail (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    cus_code_ varchar(10) not null,
    tb_date_ date,
    tb_ varchar(4),
    tb_no_ varchar(20),
    it_ int not null default 0,
    tc_no_ varchar(20),
    subject_ varchar(100),
    amount_ double not null default 0,
    paid_finish_ tinyint(1) not null default 0,
    KEY IX_t_cusinfo_wallet_detail (corp_no_, cus_code_, tb_date_)
);

-- Customer complaint heads (CustomerComplaintHEntity).
CREATE TABLE IF NOT EXISTS t_customer_complaint_h (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    tb_no_ varchar(20) not null,
    tb_date_ date,
    cus_code_ varchar(10),
    part_code_ varchar(20),
    src_no_ varchar(20),
    plan_ int not null default 0,
    status_ int not null default 0,
    expire_time_ datetime,
    create_user_ varchar(10),
    create_time_ datetime,
    UNIQUE KEY IX_t_customer_complaint_h (corp_no_, tb_no_)
);

-- Customer follow-ups (FollowupEntity).
CREATE TABLE IF NOT EXISTS followup (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10),
    Content_ text,
    Address_ varchar(255),
    Position_ varchar(60),
    AppUser_ varchar(10),
    AppDate_ datetime default current_timestamp,
    KEY IX_followup (CorpNo_, CusCode_)
);

-- News of a corp (JournalismEntity).
CREATE TABLE IF NOT EXISTS journalism (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Title_ varchar(100),
    Value_ text,
    Remark_ varchar(255),
    Status_ int not null default 0,
    Type_ int not null default 0,
    NewsUrl_ varchar(255),
    LinkUrl_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    KEY IX_journalism (CorpNo_)
);

-- Phone book (TAppPhoneInfo): cards (Type_ 0 staff, 1 customer, 2 supplier, 3 member, 4 made by hand), their
-- talk records by card ID_, groups (Group_ 1 = 未分组), and the pay records of paytb (VIPPayTB).
CREATE TABLE IF NOT EXISTS PH_Book (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ID_ int not null,
    Code_ varchar(30),
    Group_ int,
    Type_ int,
    Contact_ varchar(30),
    CorpName_ varchar(80),
    ContactCorp_ varchar(80),
    Sex_ varchar(10),
    BirthType_ int,
    BirthDay_ varchar(20),
    Address_ varchar(255),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UpdateKey_ varchar(40),
    KEY IX_PH_Book (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS PH_Record (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ID_ int not null,
    TBDate_ date,
    Content_ varchar(255),
    MsgType_ int,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateKey_ varchar(40),
    KEY IX_PH_Record (CorpNo_, ID_)
);

CREATE TABLE IF NOT EXISTS PH_Group (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ParentGroup_ int,
    Group_ int not null,
    Name_ varchar(50),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UpdateKey_ varchar(40),
    KEY IX_PH_Group (CorpNo_, Group_)
);

CREATE TABLE IF NOT EXISTS VIPPayTB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10),
    Date_ datetime,
    Type_ int,
    Remark_ varchar(255),
    Amount_ double,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateKey_ varchar(40)
);

-- Reports of a corp (IReportService): one JSON row per report class (Class_), replaced on each run.
CREATE TABLE IF NOT EXISTS ReportMsg (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Class_ varchar(60) not null,
    Data_ text,
    ReportType_ int not null default 0,
    Sort_ int not null default 0,
    AppUser_ varchar(10),
    AppDate_ datetime,
    KEY IX_ReportMsg (CorpNo_, Class_)
);

-- Option values of customers and suppliers (ObjptionsEntity).
CREATE TABLE IF NOT EXISTS t_obj_options (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    obj_code_ varchar(10) not null,
    code_ varchar(60) not null,
    name_ varchar(100),
    value_ varchar(255),
    UNIQUE KEY IX_t_obj_options (corp_no_, obj_code_, code_)
);

-- Credit change log (PCreditChangeRecorkEntity).
CREATE TABLE IF NOT EXISTS p_credit_change_record (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    credit_id_ int,
    amount_ double not null default 0,
    subject_ varchar(255),
    create_user_ varchar(10),
    create_time_ datetime,
    KEY IX_p_credit_change_record (corp_no_, create_time_)
);

-- Customer credit limits (CusCreditLimitEntity).
CREATE TABLE IF NOT EXISTS cuscreditlimit (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    EffectDate_ date,
    EndDate_ date,
    Type_ int not null default 0,
    Status_ int not null default 0,
    AllowAmount_ double not null default 0,
    Remark_ varchar(255),
    Final_ tinyint(1) not null default 0,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    KEY IX_cuscreditlimit (CorpNo_, CusCode_)
);

-- Channel suppliers of customers (CusChannelEntity).
CREATE TABLE IF NOT EXISTS t_cus_channel (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    cus_code_ varchar(10) not null,
    it_ int not null,
    channel_code_ varchar(10),
    profit_allocation_type_ int not null default 0,
    cost_rate_ double not null default 0,
    acc_code_ varchar(30),
    UNIQUE KEY IX_t_cus_channel (corp_no_, cus_code_, it_)
);

-- Suppliers (SupInfoEntity, MySupCorpInfo).
CREATE TABLE IF NOT EXISTS supinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    ShortName_ varchar(30),
    Name_ varchar(80),
    SupType_ int not null default 0,
    ObjType_ varchar(40),
    Contact_ varchar(30),
    Mobile_ varchar(30),
    Tel1_ varchar(30),
    Address_ varchar(255),
    VineCorp_ varchar(10),
    Disable_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_supinfo (CorpNo_, Code_)
);

-- Products (PartinfoEntity; the project's SQL reads the other columns).
CREATE TABLE IF NOT EXISTS PartInfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(20) not null,
    Desc_ varchar(100),
    Spec_ varchar(100),
    Unit_ varchar(10),
    Brand_ varchar(30),
    Class1_ varchar(30),
    Class2_ varchar(30),
    Class3_ varchar(30),
    Barcode_ varchar(30),
    OldBarcode_ varchar(30),
    IDCode_ varchar(30),
    BoxCode_ varchar(30),
    OldCode_ varchar(30),
    PYCode_ varchar(30),
    Marque_ varchar(20),
    PushMonth_ varchar(10),
    ObjType_ varchar(40),
    Option_ text,
    Classify_ int not null default 0,
    FileNum_ int not null default 0,
    BoxUnit_ varchar(10),
    BoxNum_ double not null default 0,
    ShareRate_ double not null default 0,
    LowerShelf_ tinyint(1) not null default 0,
    InUP_ double not null default 0,
    OutUP_ double not null default 0,
    OutUP2_ double not null default 0,
    ListUP_ double not null default 0,
    VipUP_ double not null default 0,
    SalesStatus_ int not null default 0,
    Used_ int not null default 0,
    OnlineSale_ int not null default 0,
    PartViewTop_ int not null default 0,
    ReadmeUrl_ varchar(255),
    Remark_ varchar(255),
    UNIQUE KEY IX_PartInfo (CorpNo_, Code_)
);

-- Sales sheet heads (Tranb2h): sales returns AG and the retail bills BE/AI (TAppTranBE/AI; their lines in TranB2B),
-- CardNo_ the member card, RecCode_ the receiving customer.
CREATE TABLE IF NOT EXISTS TranB2H (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    RecCode_ varchar(10),
    CardNo_ varchar(20),
    CusOrdNo_ varchar(30),
    PayType_ int not null default 0,
    TOriAmount_ double not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    UNIQUE KEY IX_TranB2H (CorpNo_, TBNo_)
);

-- Sales sheet heads (TB_ BC; the customer card counts this month's effective ones).
CREATE TABLE IF NOT EXISTS TranB1H (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    TOriAmount_ double not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UNIQUE KEY IX_TranB1H (CorpNo_, TBNo_)
);

-- Goods a user gathered in the product collector (TAppPartCatalog; page script postPartCode).
CREATE TABLE IF NOT EXISTS t_part_catalog (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    user_code_ varchar(10) not null,
    part_code_ varchar(20) not null,
    num_ double not null default 0,
    is_free_ tinyint(1) not null default 0,
    key idx_t_part_catalog (corp_no_, user_code_)
);

-- Customers a user opened lately (TAppCusInfo.appendHistory / getHistory).
CREATE TABLE IF NOT EXISTS t_cus_history (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    user_code_ varchar(10) not null,
    cus_code_ varchar(10) not null,
    cus_name_ varchar(80),
    visit_time_ datetime,
    UNIQUE KEY IX_t_cus_history (corp_no_, user_code_, cus_code_)
);

-- Link cards between a supplier corp (SupCode_) and a customer corp (CusCode_) (CrmTools, CSP link APIs).
CREATE TABLE IF NOT EXISTS SCMNetAccredit (
    UID_ bigint auto_increment primary key,
    CardNo_ varchar(30) not null,
    Type_ int not null default 0,
    SupCode_ varchar(10),
    CusCode_ varchar(10),
    DownCusCode_ varchar(10),
    UpSupCode_ varchar(10),
    CusArea_ varchar(30),
    CusUPLevel_ int not null default 0,
    CusPassword_ varchar(30),
    SupPassword_ varchar(30),
    Final_ tinyint(1) not null default 0,
    AccStartDate_ datetime,
    AccEndDate_ datetime,
    CusUpload_ tinyint(1) not null default 0,
    SupUpload_ tinyint(1) not null default 0,
    CardUpload_ tinyint(1) not null default 0,
    PartUpload_ tinyint(1) not null default 0,
    CusDownload_ tinyint(1) not null default 0,
    SupDownload_ tinyint(1) not null default 0,
    CardDownload_ tinyint(1) not null default 0,
    CusUserCode_ varchar(30),
    CusUserToken_ varchar(64),
    SupUserCode_ varchar(30),
    SupUserToken_ varchar(64),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_SCMNetAccredit (CardNo_)
);
-- 9110020001: 911002 supplies 911001 (each side's record of the other: supinfo S00001, cusinfo C00001), 9110020002 and
-- 9110010001: cards issued by 911002 / 911001 not yet activated (customer password 123456, supplier password 654321).
INSERT IGNORE INTO SCMNetAccredit (CardNo_, Type_, SupCode_, CusCode_, DownCusCode_, UpSupCode_, CusPassword_, SupPassword_,
    Final_, AccStartDate_, AccEndDate_, AppUser_, AppDate_) VALUES
    ('9110020001', 0, '911002', '911001', 'C00001', 'S00001', '123456', '654321', 1, now(), now() + interval 1 year, '91100201', now()),
    ('9110020002', 1, '911002', '', '', '', '123456', '654321', 0, null, null, '91100201', now()),
    ('9110010001', 0, '911001', '', '', '', '123456', '654321', 0, null, null, '91100101', now());
INSERT IGNORE INTO supinfo (CorpNo_, Code_, ShortName_, Name_, VineCorp_, AppUser_, AppDate_)
    VALUES ('911001', 'S00001', '演示供应商', '演示供应商有限公司', '911002', '91100101', now());
INSERT IGNORE INTO cusinfo (CorpNo_, Code_, ShortName_, Name_, VineCorp_, Final_, Contact_, Mobile_, Address_, AppUser_,
    AppDate_) VALUES ('911002', 'C00001', '演示公司', '演示公司', '911001', 1, '李四', '13900009111', '广州市天河区体育路2号',
    '91100201', now());

-- First-level part classes a supplier corp shows its downstream corps, in the order It_ (TAppCusShareBrand).
CREATE TABLE IF NOT EXISTS SupShareClass (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Class1_ varchar(30) not null,
    It_ int not null default 0,
    UNIQUE KEY IX_SupShareClass (CorpNo_, Class1_)
);


-- Platform data: options, carts, shops, logs, numbering.
CREATE TABLE IF NOT EXISTS VineOptions (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(40) not null,
    Name_ varchar(80),
    Value_ varchar(255),
    UNIQUE KEY IX_VineOptions (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS UserOptions (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    Code_ varchar(40) not null,
    Value_ varchar(255),
    UNIQUE KEY IX_UserOptions (CorpNo_, UserCode_, Code_)
);

CREATE TABLE IF NOT EXISTS s_history (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10),
    Level_ int,
    Type_ int,
    Log_ text,
    AppDate_ datetime,
    KEY IX_s_history (CorpNo_, AppDate_)
);

CREATE TABLE IF NOT EXISTS s_tbno (
    CorpNo_ varchar(10) not null,
    TB_ varchar(4) not null,
    Date_ varchar(8) not null,
    Seq_ int not null,
    PRIMARY KEY (CorpNo_, TB_, Date_)
);

CREATE TABLE IF NOT EXISTS s_shopping (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    UserCode_ varchar(10) not null,
    TB_ varchar(4) not null,
    TBNo_ varchar(20),
    Num_ int default 0,
    UNIQUE KEY IX_s_shopping (CorpNo_, UserCode_, TB_)
);

CREATE TABLE IF NOT EXISTS s_corp_logistics (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(10) not null,
    depart_ varchar(100),
    detail_ varchar(200),
    lonlat_ varchar(50),
    name_ varchar(30),
    phone_ varchar(30),
    UNIQUE KEY IX_s_corp_logistics (corp_no_, code_)
);

CREATE TABLE IF NOT EXISTS s_link_shop_info (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    shop_code_ varchar(20) not null unique,
    shop_name_ varchar(80),
    platform_ varchar(20),
    owner_id_ varchar(80),
    is_test_ bit default 0,
    status_ int default 0,
    sort_ int,
    remark_ varchar(255),
    cus_code_ varchar(10),
    service_tel_ varchar(30),
    white_list_ text,
    mobile_white_list_ text,
    business_tel_ varchar(30),
    address_ varchar(200),
    introduce_ text,
    business_qq_wpa_ varchar(255),
    authorized_brand_ text,
    authorized_class_ text,
    hot_word_ varchar(255),
    warehouse_code_ varchar(30),
    customer_id_ varchar(50),
    exchange_ double,
    logo_ varchar(255),
    cover_ varchar(255),
    margin_ double,
    withdrawal_fee_ double,
    access_token_ text,
    refresh_token_ text,
    taobao_user_id_ varchar(30),
    expires_time_ datetime
);

CREATE TABLE IF NOT EXISTS s_link_shop_cw (
    UID_ bigint auto_increment primary key,
    shop_code_ varchar(20) not null,
    type_ int not null,
    cw_code_ varchar(30) not null,
    platform_ varchar(20),
    UNIQUE KEY IX_s_link_shop_cw (shop_code_, type_, cw_code_)
);

CREATE TABLE IF NOT EXISTS s_cus_menus (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(50) not null,
    UNIQUE KEY IX_s_cus_menus (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS s_sys_menu_sample (
    UID_ bigint auto_increment primary key,
    Code_ varchar(50) not null unique,
    Data_ text
);

CREATE TABLE IF NOT EXISTS s_currency (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null,
    Name_ varchar(30),
    Default_ bit default 0,
    UNIQUE KEY IX_s_currency (CorpNo_, Code_)
);

-- Links of the files kept in own storage (MyOss; the files themselves are in GridFS).
CREATE TABLE IF NOT EXISTS oss_link (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    file_id_ varchar(40) not null,
    code_ varchar(60),
    key1_ varchar(60),
    key2_ varchar(100),
    data0_ varchar(100),
    name_ varchar(255),
    suffix_ varchar(20),
    size_ double default 0,
    url_ varchar(255),
    create_user_ varchar(30),
    create_time_ datetime,
    download_times_ int not null default 0,
    key idx_oss_link (corp_no_, code_)
);

-- Address areas (BaseArea): provinces have parent_ '', the areas under them the joined key "P", "P`C", "P`C`D".
CREATE TABLE IF NOT EXISTS base_area (
    UID_ bigint auto_increment primary key,
    parent_ varchar(100) not null default '',
    name_ varchar(50) not null,
    key idx_base_area (parent_)
);

-- Messages and notices delivered to users (MessageQueue, MVNoticeSender).
CREATE TABLE IF NOT EXISTS user_message (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    user_code_ varchar(30) not null,
    subject_ varchar(255),
    content_ text,
    create_user_ varchar(30),
    create_time_ datetime,
    key idx_user_message (corp_no_, user_code_)
);

-- Supplier catalogue (TAppSupPartInfo, CusPartInfoSession): brands the supplier shares (ShareMode_ 2 = with every
-- customer corp, 1 = with those in CusShareBrand), stock, promotions, sales-status order, area control, favourites.
CREATE TABLE IF NOT EXISTS SCMSupBrand (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Brand_ varchar(30) not null,
    ShareMode_ int not null default 0,
    StockShare_ tinyint(1) not null default 0,
    Disable_ tinyint(1) not null default 0,
    It_ int not null default 0,
    UNIQUE KEY IX_SCMSupBrand (CorpNo_, Brand_)
);

CREATE TABLE IF NOT EXISTS CusShareBrand (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10) not null,
    Brand_ varchar(30) not null,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_CusShareBrand (CorpNo_, CusCode_, Brand_)
);

CREATE TABLE IF NOT EXISTS PartStock (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(20) not null,
    Stock_ double not null default 0,
    AvaiStock_ double not null default 0,
    UNIQUE KEY IX_PartStock (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS t_entrust_partstock (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    code_ varchar(20) not null,
    stock_ double not null default 0,
    avai_stock_ double not null default 0,
    UNIQUE KEY IX_t_entrust_partstock (corp_no_, code_)
);

CREATE TABLE IF NOT EXISTS PartAreaD (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    CusCode_ varchar(10),
    PartCode_ varchar(20) not null,
    AreaCode_ varchar(30),
    Control_ int not null default 0,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateKey_ varchar(40),
    key idx_PartAreaD (CorpNo_, CusCode_)
);

CREATE TABLE IF NOT EXISTS SalesPromotionH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ date,
    EndDate_ datetime,
    PriceType_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    SPType_ int not null default 0,
    Subject_ varchar(80),
    Remark_ varchar(255),
    UNIQUE KEY IX_SalesPromotionH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS SalesPromotionB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(20) not null,
    Final_ tinyint(1) not null default 0,
    Discount_ double not null default 1,
    OriUP_ double not null default 0,
    IsSpare_ tinyint(1) not null default 0,
    key idx_SalesPromotionB (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS partsalessort (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(20) not null,
    It_ int not null default 0,
    UNIQUE KEY IX_partsalessort (CorpNo_, PartCode_)
);

CREATE TABLE IF NOT EXISTS collect (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCorpNo_ varchar(10) not null,
    PartCode_ varchar(20) not null,
    IsCollect_ int not null default 0,
    UNIQUE KEY IX_collect (CorpNo_, SupCorpNo_, PartCode_)
);

-- Coupons (SvrCoupon): head t_coupon_h (Class_ names the ICoupon bean, Config_ its DataSet JSON), one t_coupon_b
-- row per customer granted the coupon (Status_ 1 = used).
CREATE TABLE IF NOT EXISTS t_coupon_h (
    UID_ bigint auto_increment primary key,
    SrcUID_ bigint not null default 0,
    CorpNo_ varchar(10) not null,
    Code_ varchar(9) not null,
    Subject_ varchar(80),
    BeginDate_ date,
    EndDate_ date,
    Final_ tinyint(1) not null default 0,
    Status_ int not null default 0,
    Num_ int not null default 0,
    Class_ varchar(40),
    Config_ text,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UNIQUE KEY IX_t_coupon_h (CorpNo_, Code_)
);

CREATE TABLE IF NOT EXISTS t_coupon_b (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(9) not null,
    It_ int not null default 0,
    Status_ int not null default 0,
    CusCode_ varchar(10),
    VineCorp_ varchar(10),
    Remark_ varchar(255),
    UseDate_ datetime,
    key idx_t_coupon_b (CorpNo_, Code_)
);

-- Order lines a coupon reads and adds to, by the document's type: TranDEB (DE online purchase), OrdH/OrdB (OD sales
-- order), TranB2B (BE retail); part '{09}' is a rebate line. ARAPamount: receivable balance per customer and month.
CREATE TABLE IF NOT EXISTS TranDEB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(20),
    Desc_ varchar(100),
    Spec_ varchar(100),
    Unit_ varchar(10),
    Num_ double not null default 0,
    OriUP_ double not null default 0,
    OriAmount_ double not null default 0,
    SPNo_ varchar(20),
    Remark_ varchar(255),
    SpareNum_ double not null default 0,
    GoodUP_ double not null default 0,
    ListUP_ double not null default 0,
    key idx_TranDEB (CorpNo_, TBNo_)
);
-- Online purchase order heads (TAppTranDE) in the supplier's book: CusCorpNo_ the customer corp, CusCode_ its customer
-- record, CusType_ its sales mode; Status_ 0 draft (the mall's cart), 1 submitted, -1 void; Process_ 0 waiting to be
-- received, 1 waiting for shipment, 2 partly, 3 fully shipped; Contact_/Mobile_/Address_ where it is delivered.
CREATE TABLE IF NOT EXISTS TranDEH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    TBDate_ date,
    ReceiveDate_ date,
    CusCorpNo_ varchar(10),
    CusCode_ varchar(10),
    CusType_ int not null default 0,
    Status_ int not null default 0,
    Process_ int not null default 0,
    Contact_ varchar(30),
    Mobile_ varchar(30),
    Address_ varchar(255),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UNIQUE KEY IX_TranDEH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS OrdH (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    CusOrdNo_ varchar(30),
    TOriAmount_ double not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UNIQUE KEY IX_OrdH (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS OrdB (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(20),
    Desc_ varchar(100),
    Spec_ varchar(100),
    Unit_ varchar(10),
    Num_ double not null default 0,
    OriUP_ double not null default 0,
    OriAmount_ double not null default 0,
    SPNo_ varchar(20),
    Remark_ varchar(255),
    Final_ tinyint(1) not null default 0,
    key idx_OrdB (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranB2B (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(20),
    Desc_ varchar(100),
    Spec_ varchar(100),
    Unit_ varchar(10),
    Num_ double not null default 0,
    OriUP_ double not null default 0,
    OriAmount_ double not null default 0,
    SPNo_ varchar(20),
    Remark_ varchar(255),
    Final_ tinyint(1) not null default 0,
    CWCode_ varchar(20),
    GoodUP_ double not null default 0,
    Discount_ double not null default 1,
    AllowDiscount_ int not null default 0,
    key idx_TranB2B (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS ARAPamount (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    ObjCode_ varchar(10) not null,
    YM_ int not null,
    TB_ varchar(4) not null,
    InitAmount_ double not null default 0,
    AddAmount_ double not null default 0,
    BackAmount_ double not null default 0,
    ActualAmount_ double not null default 0,
    AdjAmount_ double not null default 0,
    EndAmount_ double not null default 0,
    UNIQUE KEY IX_ARAPamount (CorpNo_, ObjCode_, YM_, TB_)
);

-- Price-change notices (TAppTranPY, TAppCusPY): head TranP1H (Status_ 0 draft, 1 confirmed, -1 void), lines TranP1B
-- (PriceType_ 0 InUP_, 1 OutUP_, 2 OutUP2_, 3 ListUP_); PriceChange: one row per change of a product's prices.
CREATE TABLE IF NOT EXISTS TranP1H (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UpdateKey_ varchar(40),
    UNIQUE KEY IX_TranP1H (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS TranP1B (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20) not null,
    It_ int not null default 0,
    PartCode_ varchar(20),
    PriceType_ int not null default 0,
    OldPrice_ double not null default 0,
    NewPrice_ double not null default 0,
    Remark_ varchar(255),
    UpdateKey_ varchar(40),
    key idx_TranP1B (CorpNo_, TBNo_)
);

CREATE TABLE IF NOT EXISTS PriceChange (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(20) not null,
    OldInUP_ double not null default 0,
    NewInUP_ double not null default 0,
    OldOutUP_ double not null default 0,
    NewOutUP_ double not null default 0,
    OldOutUP2_ double not null default 0,
    NewOutUP2_ double not null default 0,
    OldListUP_ double not null default 0,
    NewListUP_ double not null default 0,
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    UpdateKey_ varchar(40),
    key idx_PriceChange (CorpNo_, UpdateDate_)
);

-- Part mapping between corps (TAppCollateCus): part_cus in the supplier's book (our PartCode_ = the customer's
-- CusPart_), part_sup mirrored in the customer's book (its PartCode_ = the supplier's SupPart_).
CREATE TABLE IF NOT EXISTS part_cus (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    PartCode_ varchar(20) not null,
    CusCorpNo_ varchar(10),
    CusCode_ varchar(10),
    CusPart_ varchar(20),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    key idx_part_cus (CorpNo_, CusCorpNo_, CusCode_)
);

CREATE TABLE IF NOT EXISTS part_sup (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    SupCorpNo_ varchar(10),
    SupCode_ varchar(10),
    PartCode_ varchar(20) not null,
    SupPart_ varchar(20),
    Remark_ varchar(255),
    AppUser_ varchar(10),
    AppDate_ datetime,
    key idx_part_sup (CorpNo_, SupCorpNo_)
);

-- Sales areas offered to customers (TAppCusArea.Download_Area / searchArea): province, city, district, town;
-- BrandCorpNo_ 000000 rows are shared by every corp.
CREATE TABLE IF NOT EXISTS SalesArea (
    UID_ bigint auto_increment primary key,
    BrandCorpNo_ varchar(10) not null,
    Area1_ varchar(30) not null default '',
    Area2_ varchar(30) not null default '',
    Area3_ varchar(30) not null default '',
    Area4_ varchar(30) not null default '',
    key idx_SalesArea (BrandCorpNo_, Area1_)
);

-- Accounting subjects (SvrCusChannel.search shows the channel row's acc_code_ name).
CREATE TABLE IF NOT EXISTS acctype2 (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(30) not null,
    Name_ varchar(80),
    UNIQUE KEY IX_acctype2 (CorpNo_, Code_)
);

-- Access applications of customers (central platform ApiCusApply stand-in): status 0 new, 1 submitted, 2 accepted, 3 refused.
CREATE TABLE IF NOT EXISTS cus_apply (
    UID_ bigint auto_increment primary key,
    apply_corp_ varchar(10) not null,
    apply_cus_code_ varchar(10) not null,
    apply_status_ int not null default 0,
    cus_id_file_ varchar(255),
    cus_contract_file_ varchar(255),
    create_user_ varchar(10),
    create_time_ datetime,
    update_time_ datetime,
    UNIQUE KEY IX_cus_apply (apply_corp_, apply_cus_code_)
);

-- Customers a corp synced to the cloud warehouse corp CorpNo_ (CsmServices.SvrCsmCusInfo stand-in).
CREATE TABLE IF NOT EXISTS csm_cusinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    FromCorp_ varchar(10) not null,
    Code_ varchar(10) not null,
    ShortName_ varchar(30),
    Name_ varchar(80),
    Contact_ varchar(30),
    Mobile_ varchar(30),
    Address_ varchar(255),
    SalesName_ varchar(30),
    SyncDate_ datetime,
    UNIQUE KEY IX_csm_cusinfo (CorpNo_, FromCorp_, Code_)
);

-- Owner users bound to a customer of the corp (FplServices.SvrOwnerInfo stand-in).
CREATE TABLE IF NOT EXISTS t_owner_info (
    UID_ bigint auto_increment primary key,
    corp_no_ varchar(10) not null,
    owner_user_code_ varchar(10) not null,
    cus_code_ varchar(10),
    update_user_ varchar(10),
    update_time_ datetime,
    UNIQUE KEY IX_t_owner_info (corp_no_, owner_user_code_)
);

-- Logistics carriers: the system list (Logistics), the corp's carriers (LogisticsUsed) and their e-waybill settings.
CREATE TABLE IF NOT EXISTS Logistics (
    UID_ int auto_increment primary key,
    Code_ varchar(20) not null unique,
    Name_ varchar(30) not null,
    Tel_ varchar(20),
    Remark_ varchar(100),
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UpdateKey_ varchar(38),
    Level_ int default 0
);
INSERT IGNORE INTO Logistics (Code_, Name_, Tel_, Level_) VALUES ('SF', '顺丰速运', '95338', 1),
    ('YTO', '圆通速递', '95554', 1), ('ZTO', '中通快递', '95311', 1), ('STO', '申通快递', '95543', 1),
    ('YUNDA', '韵达快递', '95546', 1), ('EMS', '中国邮政EMS', '11183', 1);

CREATE TABLE IF NOT EXISTS LogisticsUsed (
    UID_ int auto_increment primary key,
    CorpNo_ varchar(10) not null,
    FastCode_ varchar(20) not null,
    It_ int not null default 0,
    Name_ varchar(30),
    Tel_ varchar(20),
    Remark_ varchar(100),
    Level_ int,
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_LogisticsUsed (CorpNo_, FastCode_)
);

CREATE TABLE IF NOT EXISTS t_o2o_logistics (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    FastCode_ varchar(20) not null,
    LogisticsCode_ varchar(20),
    CustomerName_ varchar(50),
    CustomerPwd_ varchar(100),
    MonthCode_ varchar(50),
    SendSite_ varchar(50),
    Company_ varchar(80),
    UserName_ varchar(30),
    Mobile_ varchar(30),
    Area1_ varchar(30),
    Area2_ varchar(30),
    Area3_ varchar(30),
    Address_ varchar(200),
    TemplateUrl_ text,
    CustomTemplateUrl_ text,
    Remark_ varchar(200),
    Status_ int default 0,
    Default_ int default 0,
    SFType_ varchar(20),
    Insure_ varchar(20),
    Packaging_ bit default 0,
    Overweight_ bit default 0,
    KeepFresh_ bit default 0,
    PrintName_ varchar(100),
    InvoicePrintName_ varchar(100),
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_t_o2o_logistics (CorpNo_, FastCode_)
);

-- The corp's Cainiao LINK token (fromCode of the LINK calls).
CREATE TABLE IF NOT EXISTS s_cainiao_token (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null unique,
    Token_ varchar(100)
);

-- Electronic waybills of orders (spelled so in the code): the SF cloud-print webhook stores the PDF's path in OssUrl_.
CREATE TABLE IF NOT EXISTS t_o2o_electronictemplage (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBNo_ varchar(20),
    LogisticsCode_ varchar(20),
    FastMail_ varchar(30) not null,
    OssUrl_ varchar(255),
    key idx_electronictemplage (FastMail_)
);

-- Entity tables of logistics fees and freight templates (Logisticsfees, Logisticstemplatet, Logisticstemplated).
CREATE TABLE IF NOT EXISTS logisticsfees (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TBDate_ datetime,
    TB_ varchar(4),
    TBNo_ varchar(20),
    Logistics_ varchar(10),
    Type_ int,
    Num_ decimal(18,4),
    OriUP_ decimal(18,4),
    OriAmount_ decimal(18,4)
);

CREATE TABLE IF NOT EXISTS logisticstemplatet (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    LogisticsNo_ varchar(20) not null,
    Subject_ varchar(50),
    Status_ int default 0,
    Default_ bit default 0,
    LessAmount_ int default -1,
    Remark_ varchar(100),
    UpdateUser_ varchar(10),
    UpdateDate_ datetime,
    AppUser_ varchar(10),
    AppDate_ datetime,
    DefaultFreightAmount_ int default 0
);

CREATE TABLE IF NOT EXISTS logisticstemplated (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    LogisticsNo_ varchar(20) not null,
    It_ int,
    SendType_ int,
    Area1_ varchar(30),
    Area2_ varchar(30),
    Area3_ varchar(30),
    Area4_ varchar(30),
    FirstNum_ decimal(18,4),
    FirstAmount_ decimal(18,4),
    SecondNum_ decimal(18,4),
    SecondAmount_ decimal(18,4)
);

-- Online mall (TFrmProSearch): ad pictures a supplier corp shows on the mall pages of Source_ (pc) and SrcType_
-- (TAppSupInfo.getSupCorpNoAD).
CREATE TABLE IF NOT EXISTS SupCorpAD (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Source_ varchar(10) not null,
    SrcType_ int not null default 0,
    FileUrl_ varchar(255),
    It_ int not null default 0,
    key idx_SupCorpAD (CorpNo_)
);
-- Demo of the mall: what supplier 911002 shares with 911001 (brands, classes, parts with stock and prices, sales-status
-- order, news, two promotion packs for 911001's price level 1, a rebate coupon granted to 911001).
INSERT IGNORE INTO SCMSupBrand (CorpNo_, Brand_, ShareMode_, StockShare_, It_) VALUES ('911002', '精工', 2, 1, 1),
    ('911002', '安达', 2, 1, 2), ('911002', '优品', 1, 1, 3);
INSERT IGNORE INTO CusShareBrand (CorpNo_, CusCode_, Brand_) VALUES ('911002', '911001', '优品');
INSERT IGNORE INTO SupShareClass (CorpNo_, Class1_, It_) VALUES ('911002', '手动工具', 1), ('911002', '电动工具', 2),
    ('911002', '劳保用品', 3);
INSERT IGNORE INTO PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, Class1_, Class2_, InUP_, OutUP_, OutUP2_, ListUP_,
    VipUP_, ShareRate_, SalesStatus_, PartViewTop_) VALUES
    ('911002', 'JG1001', '活动扳手', '8寸', '把', '精工', '手动工具', '扳手', 20, 28, 26, 35, 30, 10, 1, 1),
    ('911002', 'JG1002', '钢丝钳', '7寸', '把', '精工', '手动工具', '钳子', 15, 22, 20, 28, 25, 10, 2, 1),
    ('911002', 'JG1003', '螺丝刀套装', '12件', '套', '精工', '手动工具', '螺丝刀', 30, 45, 42, 58, 50, 10, 3, 0),
    ('911002', 'AD2001', '充电电钻', '12V', '台', '安达', '电动工具', '电钻', 150, 199, 189, 259, 229, 5, 4, 1),
    ('911002', 'AD2002', '角磨机', '100mm', '台', '安达', '电动工具', '角磨机', 120, 159, 149, 199, 179, 5, 2, 0),
    ('911002', 'YP3001', '劳保手套', '均码', '双', '优品', '劳保用品', '手套', 2, 3.5, 3.2, 5, 4.5, 100, 1, 0);
-- a model (Classify_ 1: option rows Name_/Option_, price ranges in the head) and its two parts (Classify_ 2, Marque_)
INSERT IGNORE INTO PartInfo (CorpNo_, Code_, Desc_, Spec_, Unit_, Brand_, Class1_, Class2_, Classify_, Marque_, Option_, InUP_,
    OutUP_, OutUP2_, ListUP_, VipUP_, ShareRate_) VALUES
    ('911002', 'JG1100', '套筒扳手', '型号', '把', '精工', '手动工具', '扳手', 1, '', '{"head":{"InUP_":"12-16","OutUP_":"16-22",'
    '"OutUP2_":"15-20","ListUP_":"20-28","VipUP_":"18-25"},"body":[{"Name_":"尺寸","Option_":"10mm,12mm"}]}', 0, 0, 0, 0, 0, 10),
    ('911002', 'JG1101', '套筒扳手', '10mm', '把', '精工', '手动工具', '扳手', 2, 'JG1100', '', 12, 16, 15, 20, 18, 10),
    ('911002', 'JG1102', '套筒扳手', '12mm', '把', '精工', '手动工具', '扳手', 2, 'JG1100', '', 16, 22, 20, 28, 25, 10);
INSERT IGNORE INTO PartStock (CorpNo_, Code_, Stock_, AvaiStock_) VALUES ('911002', 'JG1001', 8, 8),
    ('911002', 'JG1002', 60, 60), ('911002', 'JG1003', 0, 0), ('911002', 'AD2001', 3, 3), ('911002', 'AD2002', 20, 20),
    ('911002', 'YP3001', 500, 500), ('911002', 'JG1100', 0, 0), ('911002', 'JG1101', 6, 6), ('911002', 'JG1102', 30, 30);
INSERT IGNORE INTO partsalessort (CorpNo_, PartCode_, It_) VALUES ('911002', 'JG1001', 6), ('911002', 'JG1002', 5),
    ('911002', 'JG1003', 4), ('911002', 'AD2001', 3), ('911002', 'AD2002', 2), ('911002', 'YP3001', 1);
INSERT IGNORE INTO journalism (UID_, CorpNo_, Title_, Value_, Status_, NewsUrl_, LinkUrl_, AppUser_, AppDate_, UpdateUser_,
    UpdateDate_) VALUES
    (91130001, '911002', '精工扳手系列新品上市', '<p>精工 8 寸活动扳手现已上架，欢迎订购。</p>', 1, '', '', '91100201', now(), '91100201', now()),
    (91130002, '911002', '春季电动工具促销', '<p>安达充电电钻限时九折，买扳手送劳保手套。</p>', 0, '', '', '91100201', now(), '91100201', now());
INSERT IGNORE INTO SalesPromotionH (CorpNo_, TBNo_, TBDate_, EndDate_, PriceType_, Final_, SPType_, Subject_) VALUES
    ('911002', 'SP91100200001', curdate(), now() + interval 1 year, 1, 1, 0, '充电电钻九折'),
    ('911002', 'SP91100200002', curdate(), now() + interval 1 year, 1, 1, 1, '买扳手送劳保手套');
INSERT IGNORE INTO SalesPromotionB (UID_, CorpNo_, TBNo_, It_, PartCode_, Final_, Discount_, OriUP_, IsSpare_) VALUES
    (91130001, '911002', 'SP91100200001', 1, 'AD2001', 1, 0.9, 170.1, 0),
    (91130002, '911002', 'SP91100200002', 1, 'JG1001', 1, 1, 26, 0),
    (91130003, '911002', 'SP91100200002', 2, 'YP3001', 1, 1, 0, 1);
INSERT IGNORE INTO t_coupon_h (CorpNo_, Code_, Subject_, BeginDate_, EndDate_, Final_, Num_, Class_, Config_, AppUser_,
    AppDate_) VALUES ('911002', 'YHQ000001', '返利券', curdate(), curdate() + interval 1 year, 1, 1, 'couponRebate',
    '{"head":{"Amount_":100,"CouponAmount_":10}}', '91100201', now());
INSERT IGNORE INTO t_coupon_b (UID_, CorpNo_, Code_, It_, Status_, CusCode_, VineCorp_) VALUES
    (91130001, '911002', 'YHQ000001', 1, 0, 'C00001', '911001');
