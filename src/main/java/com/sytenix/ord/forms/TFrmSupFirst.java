/*
 * Opens the online wholesale mall by settling which supplier code the mall uses, then redirecting
 * to the mall search pages. When MallConfig holds no supplier code, getEasyDefaultBook picks one.
 * It first tries the user's EasyDefault option, if that option matches a linked upstream supplier.
 * Otherwise it takes the first getSupList supplier whose VineCorp_ matches a link's SupCode_.
 * saveEasyDefaultBook stores the choice as the EasyDefault user option through the CSP API and
 * caches it in MallConfig, after which the TBType.DE cart is cleared. getVineCorp looks up the
 * chosen supplier and caches its short name and vineCorp.
 */
package com.sytenix.ord.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MallConfig;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.EasyDefault;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pur.forms.FirstSupBookImpl;
import site.diteng.common.sign.ScmServices;
import site.diteng.csp.api.ApiLinkCard;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

@Permission("purchase.order")
@Component
@Scope("prototype")
@Webform(module = "TPur", name = "在线商城", group = MenuGroupEnum.日常操作)
@Description("在线批发商城")
public class TFrmSupFirst extends CustomForm implements FirstSupBookImpl {
    private static final Logger log = LoggerFactory.getLogger(TFrmSupFirst.class);

    @Override
    public IPage execute() {
        // A supplier is resolved and saved only when none is cached yet. A cached code goes
        // straight to the mall index.
        String supCode = MallConfig.getSupCode(this);
        if (Utils.isEmpty(supCode)) {
            try {
                // Passing the empty code makes saveEasyDefaultBook resolve it through
                // getEasyDefaultBook.
                saveEasyDefaultBook(supCode);
            } catch (DataValidateException e) {
                log.debug(e.getMessage(), e);
                try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmDefault.moduleMenu")) {
                    buff.setValue("msg", e.getMessage());
                }
                return new RedirectPage(this, "FrmDefault.moduleMenu").put("module", "TPur");
            }
            // Reached only after the supplier was saved without an exception.
            Application.getBean(this, ShoppingImpl.class).delete(TBType.DE);
        }
        return new RedirectPage(this, "TFrmProSearch.mallIndex");
    }

    @Override
    public IPage execute_phone() throws DataValidateException {
        String supCode = MallConfig.getSupCode(this);
        if (Utils.isEmpty(supCode)) {
            ServiceSign svr = ScmServices.TAppSupInfo.getSupLink.callLocal(this);
            if (svr.isFail())
                throw new DataValidateException(svr.message());
            DataSet dataOut = svr.dataOut();
            // With more than one linked supplier, the phone page sends the user to TFrmProSearch
            // without choosing one. With zero or one, it saves a default like the desktop page
            // does, but failures propagate as DataValidateException instead of redirecting.
            if (dataOut.size() > 1)
                return new RedirectPage(this, "TFrmProSearch");
            saveEasyDefaultBook(supCode);
            Application.getBean(this, ShoppingImpl.class).delete(TBType.DE);
        }
        return new RedirectPage(this, "TFrmProSearch.mallIndex");
    }

    // 创建应商默认帐套，并保存在用户属性设置中
    public void saveEasyDefaultBook(String supCode) throws DataValidateException {
        // An empty argument is replaced by the resolved default, so callers may pass the empty
        // cached code.
        if (Utils.isEmpty(supCode)) {
            supCode = getEasyDefaultBook();
        }
        // The option goes out as one row, with Code_ set to EasyDefault and Value_ set to the
        // supplier code, and with the user code in the head.
        DataSet dataIn = new DataSet();
        dataIn.head().setValue("UserCode", getUserCode());
        dataIn.append();
        dataIn.setValue("Code_", EasyDefault.class.getSimpleName());
        dataIn.setValue("Value_", supCode);
        DataSet svrSave = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
        if (svrSave.isFail())
            throw new DataValidateException(svrSave.message());

        // The MallConfig cache is written only after the CSP save has not failed.
        MallConfig.setSupCode(this, supCode);
    }

    // 获取应该使用的在线商城供应商
    public String getEasyDefaultBook() throws DataValidateException {
        String result = MallConfig.getSupCode(this);

        // 判断是否已经配置过默认供应商了
        if (!Utils.isEmpty(result))
            return result;

        // 使用默认供应商(若满足Supplier.Code)
        DataSet cdsLink = CspServer.target(ApiLinkCard.class).getLinkInfo(this,
                DataRow.of("CusCorpNo_", this.getCorpNo()));

        if (!cdsLink.isOk())
            throw new DataValidateException(cdsLink.message());

        // An empty EasyDefault value skips this check. A non-empty value is used only if some link
        // row's UpSupCode_ equals it.
        String defaultBook = EasyDefault.value(this);
        if (!"".equals(defaultBook) && cdsLink.locate("UpSupCode_", defaultBook)) {
            MallConfig.setSupCode(this, defaultBook);
            return defaultBook;
        }

        // 如果没有默认供应商，则使用其中第一个已对接的商城
        ServiceSign svrSup = ScmServices.TAppSupInfo.getSupList.callLocal(this);
        DataSet cdsSup = svrSup.dataOut();
        if (cdsSup.eof())
            throw new DataValidateException(Lang
                    .as("您当前还未与任何上游供应商进行对接，无法使用此功能，若需要开通此功能，请联系客服协助您对接上游供应商"));

        // Walks suppliers in getSupList order and keeps the Code_ of the first one whose VineCorp_
        // appears as a link SupCode_. For example, with suppliers A (vine X) and B (vine Y) and
        // only Y linked, the result is B.
        while (cdsSup.fetch()) {
            if (cdsLink.locate("SupCode_", cdsSup.getString("VineCorp_"))) {
                result = cdsSup.getString("Code_");
                break;
            }
        }

        // Suppliers exist but none is linked, so the same message is raised as when there are no
        // suppliers at all.
        if (Utils.isEmpty(result))
            throw new DataValidateException(Lang
                    .as("您当前还未与任何上游供应商进行对接，无法使用此功能，若需要开通此功能，请联系客服协助您对接上游供应商"));

        MallConfig.setSupCode(this, result);

        return result;
    }

    public String getVineCorp(String supCode) throws DataValidateException {
        DataRow head = new DataRow();
        head.setValue("SupCode_", supCode);
        ServiceSign svr = ScmServices.TAppSupInfo.getSupInfo.callLocal(this, head);
        if (svr.isFail())
            throw new DataValidateException(svr.message());
        DataRow record = svr.dataOut().head();
        String vineCorp = "";
        // An empty head means the supplier was not found. In that case the cached name and
        // vineCorp are removed and an empty string is returned.
        if (record.size() > 0) {
            vineCorp = record.getString("VineCorp_");
            MallConfig.setValue(this, "name", record.getString("ShortName_"));
            MallConfig.setValue(this, "vineCorp", vineCorp);
        } else {
            MallConfig.del(this, "name");
            MallConfig.del(this, "vineCorp");
        }
        return vineCorp;
    }

  @Override
    public String getAndSetDefaultBook() throws Exception {
        String supCode = getEasyDefaultBook();
        getVineCorp(supCode);
        return supCode;
    }
    
    @Override
    public String _call(String funcId) throws Exception {
	return super.callDefault(funcId);
    }
}
