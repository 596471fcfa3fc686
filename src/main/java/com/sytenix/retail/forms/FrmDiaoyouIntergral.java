/*
 * Shows one member's points history, fetched from a remote HTTP service. execute takes a card
 * number and mobile from the page buffer and shows the card number read-only. It sets a date range
 * from January 1 of the current year to the end of the current month, then posts the range, the
 * mobile and the corp number to a URL looked up per corp. The JSON reply's data string fills a
 * DataSet: its head feeds a summary in the toolbar and its rows feed the grid. A missing URL, an
 * empty reply or a false result each return the page with a message and no grid.
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.Curl;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.mall.diaoyou.SytenixMall;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;

@Component
@Scope("prototype")
public class FrmDiaoyouIntergral extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        String name = Lang.as("钓友");
        String title = name + Lang.as("积分明细");
        // The page name becomes the combined title, e.g. the member label followed by the
        // points-detail label.
        setName(title);

        UICustomPage page = new UICustomPage(this);

        // 头部资料
        UIHeader header = page.getHeader();
        // Left-menu entries point to TFrmVipCard and its modify function.
        header.addLeftMenu("TFrmVipCard", Lang.as("客户会员维护"));
        header.addLeftMenu("TFrmVipCard.modify", Lang.as("修改会员卡"));
        header.setPageTitle(title);

        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(title);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmDiaoyouIntergral.class.getSimpleName())) {
            // Both values are read before the search form exists; code only fills the card field,
            // while mobile goes straight into the request.
            String vipCode = page.getValue(buff, "code");
            String mobile = page.getValue(buff, "mobile");
            // 查询条件
            UIFormHorizontal search = page.createSearch(buff);
            search.setAction(FrmDiaoyouIntergral.class.getSimpleName());
            // 会员卡号
            StringField fdCardNo = new StringField(search, Lang.as("会员卡号"), "CardNo_");
            fdCardNo.setReadonly(true);
            search.current().setValue(fdCardNo.getField(), vipCode);
            // The card number is written to the buffer as well as the displayed row, so both hold
            // the same value.
            search.getBuffer().setValue(fdCardNo.getField(), vipCode);
            // 开始日期
            DateField fdBeginTime = new DateField(search, Lang.as("起始日期"), "TBDate_From");
            fdBeginTime.setPlaceholder("yyyy-MM-dd");
            // The pattern checks only the shape, four digits, dash, two digits, dash, two digits;
            // it does not check that the month or day is valid.
            fdBeginTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            // Built by concatenation: the current year followed by -01-01, the first day of that
            // year.
            search.current().setValue(fdBeginTime.getField(), new Datetime().getYear() + "-01-01");
            // 结束日期
            DateField fdEndTime = new DateField(search, Lang.as("截止日期"), "TBDate_To");
            fdEndTime.setPlaceholder("yyyy-MM-dd");
            fdEndTime.setPattern("\\d{4}-\\d{2}-\\d{2}").setRequired(true);
            search.current().setValue(fdEndTime.getField(), new Datetime().toMonthEof().getDate());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // Called after the defaults are set; the dates sent below are read back from the
            // current row after this call.
            search.readAll();
            // 远程访问接口取得的对象
            Curl curl = new Curl();
            curl.put("startDate", search.current().getString("TBDate_From"));
            curl.put("endDate", search.current().getString("TBDate_To"));
            curl.put("mobile", mobile);
            // corpNo is sent alongside the range and mobile, and the same corp number selects the
            // URL below.
            curl.put("corpNo", this.getCorpNo());
            // 发起请求
            String hostUrl = SytenixMall.getApi(getCorpNo(), SytenixMall.CMallUrlEnum.DiaoyouIntergral);
            // Without a URL for this corp no request is made, and the page returns holding only
            // the message.
            if (Utils.isEmpty(hostUrl)) {
                page.setMessage(Lang.as("帐套异常，获取数据错误"));
                return page;
            }
            String response = curl.doPost(hostUrl);
            if (Utils.isEmpty(response)) {
                page.setMessage(Lang.as("远程服务异常"));
                return page;
            }
            ObjectMapper mapper = new ObjectMapper();
            JsonNode jsonNode = mapper.readTree(response);
            // The reply must be a JSON object with a boolean result; when it is false, its message
            // text is shown as is and no grid is built.
            boolean result = jsonNode.get("result").asBoolean();
            if (!result) {
                page.setMessage(jsonNode.get("message").asText());
                return page;
            }
            DataSet dataOut = new DataSet();
            if (jsonNode.has("data")) {
                // data is read with asText, so it must be a string holding the DataSet's own JSON,
                // not a nested object; setJson then fills both head and rows.
                String data = jsonNode.get("data").asText();
                if (!Utils.isEmpty(data)) {
                    dataOut.setJson(data);
                    DataRow headOut = dataOut.head();
                    // This second help section appears only when data was present, listing six
                    // head fields: user code, name, mobile, income, expense and balance.
                    UISheetHelp section2 = new UISheetHelp(toolbar);
                    section2.setCaption(name + Lang.as("信息"));
                    section2.addLine(String.format(Lang.as("用户编号：%s"), headOut.getString("userCode")));
                    section2.addLine(String.format(Lang.as("用户名：%s"), headOut.getString("name")));
                    section2.addLine(String.format(Lang.as("手机号码：%s"), headOut.getString("mobile")));
                    section2.addLine(String.format(Lang.as("收入积分：%s"), headOut.getString("income")));
                    section2.addLine(String.format(Lang.as("消费积分：%s"), headOut.getString("expend")));
                    section2.addLine(String.format(Lang.as("可用积分：%s"), headOut.getString("balance")));
                }
            }
            // If data is absent or empty, dataOut stays empty and the grid shows no rows.
            DataGrid grid = page.createGrid(page.getContent(), dataOut);
            ItField col0 = new ItField(grid);
            DateTimeField col1 = new DateTimeField(grid, Lang.as("异动时间"), "date_", 6);
            StringField col2 = new StringField(grid, Lang.as("异动单号"), "order_sn_", 4);
            DoubleField col3 = new DoubleField(grid, Lang.as("调整积分"), "integral_", 4);
            // category_ 1 is shown as a deduction: integral_ 12.5 prints as -12.5. Any other
            // category prints the stored value without the added sign, both through pattern #.##.
            col3.createText((record, html) -> {
                if (record.getInt("category_") == 1)
                    html.println("-" + Utils.formatFloat("#.##", record.getDouble("integral_")));
                else
                    html.println(Utils.formatFloat("#.##", record.getDouble("integral_")));
            });
            StringField col4 = new StringField(grid, Lang.as("备注"), "remark_", 6);

            // Phone layout puts each of the four data columns on its own line; col0 is not added
            // to any line.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col1);
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col3);
                grid.addLine().addItem(col4);
            }
        }
        return page;
    }

    /**
     * Every function id goes unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
