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
    BookImage_ varchar(255)
);
INSERT IGNORE INTO ourinfo (CorpNo_, ShortName_, Name_) VALUES ('911001', '演示公司', '演示公司');

CREATE TABLE IF NOT EXISTS s_userinfo (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    Code_ varchar(10) not null unique,
    Name_ varchar(30),
    Mobile_ varchar(20),
    Role_ int default 0
);
INSERT IGNORE INTO s_userinfo (CorpNo_, Code_, Name_) VALUES ('911001', '91100101', '管理员');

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
    cus_code_ varchar(10),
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

-- Sales sheet heads (Tranb2h).
CREATE TABLE IF NOT EXISTS TranB2H (
    UID_ bigint auto_increment primary key,
    CorpNo_ varchar(10) not null,
    TB_ varchar(4),
    TBNo_ varchar(20) not null,
    TBDate_ date,
    CusCode_ varchar(10),
    CusOrdNo_ varchar(30),
    PayType_ int not null default 0,
    Status_ int not null default 0,
    Final_ tinyint(1) not null default 0,
    UNIQUE KEY IX_TranB2H (CorpNo_, TBNo_)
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
    AppUser_ varchar(10),
    AppDate_ datetime,
    UNIQUE KEY IX_SCMNetAccredit (CardNo_)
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
