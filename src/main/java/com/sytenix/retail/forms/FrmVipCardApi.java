/*
 * Works as a JSON endpoint that creates or updates a member card, for a given mobile number, in
 * the account set named by corpNo. It checks that corpNo is a registered account set and that
 * mobile and name are present, then builds a RemoteToken for that account set and asks verifyCard
 * whether a card exists for the phone. A card that is found is updated by its Code_ through
 * Modify; otherwise a new card is appended under the account set's default retail customer with
 * fixed starting values. Every failure returns a false result with a message, and success returns
 * true with "success".
 */
package com.sytenix.retail.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.security.Permission;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.OurInfoEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.options.corp.BEDefaultCusCode;
import site.diteng.common.crm.entity.VipCardEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.CrmServices;

@Component
@Scope("prototype")
@Permission("users")
public class FrmVipCardApi extends CustomForm {

    /**
     * Cache of registered account sets; it is looked up by corpNo to reject unknown ones before
     * any remote call.
     */
    @Autowired
    private OurInfoList ourInfoList;

    @Override
    public IPage execute() throws Exception {
        JsonPage jspPage = new JsonPage(this);

        String corpNo = getRequest().getParameter("corpNo");
        if (Utils.isEmpty(corpNo)) {
            return jspPage.setResultMessage(false, Lang.as("帐套编号不允许为空"));
        }
        // An unknown corpNo yields an empty Optional, which becomes null here and is answered with
        // a not-found message.
        OurInfoEntity ourinfo = ourInfoList.get(corpNo).orElse(null);
        if (ourinfo == null) {
            return jspPage.setResultMessage(false, String.format(Lang.as("没有找到注册的帐套 %s"), corpNo));
        }

        String mobile = getRequest().getParameter("mobile");
        if(Utils.isEmpty(mobile)){
            return jspPage.setResultMessage(false, Lang.as("手机号码不允许为空"));
        }
        String name = getRequest().getParameter("name");
        if(Utils.isEmpty(name)){
            return jspPage.setResultMessage(false, Lang.as("会员名称不允许为空"));
        }
        // 生日
        String birthday = getRequest().getParameter("birthday");
        // Birthday and area1 to area5 are optional and are passed on without checks.
        String area1 = getRequest().getParameter("area1");
        String area2 = getRequest().getParameter("area2");
        String area3 = getRequest().getParameter("area3");
        String area4 = getRequest().getParameter("area4");
        String area5 = getRequest().getParameter("area5");
        // The same token serves the lookup and the Modify or Append call that follows, so every
        // remote call goes to the corpNo account set.
        RemoteToken token = new RemoteToken(this, corpNo);
        ServiceSign svrVipCard = CrmServices.TAppVipCard.verifyCard.callRemote(token,
                DataRow.of("Phone_", mobile));
        if (svrVipCard.isFail()) {
            return jspPage.setResultMessage(false, svrVipCard.dataOut().message());
        }
        // A successful lookup with no card data gives null here, which selects the append path.
        VipCardEntity entity = svrVipCard.dataOut().asEntity(VipCardEntity.class).orElse(null);
        if(entity != null){
            DataRow headIn = new DataRow();
            headIn.setValue("Code_", entity.getCode_());
            headIn.setValue("Name_",name);
            headIn.setValue("Area1_",area1);
            headIn.setValue("Area1_",area1);
            headIn.setValue("Area2_",area2);
            headIn.setValue("Area3_",area3);
            headIn.setValue("Area4_",area4);
            headIn.setValue("Area5_",area5);
            // Birthday is set only when supplied, so a request without it sends no BirthDay_ key.
            if(!Utils.isEmpty(birthday)){
                headIn.setValue("BirthDay_",birthday);
            }
            ServiceSign svr = CrmServices.TAppVipCard.Modify.callRemote(token, headIn);
            if(svr.isFail()){
                return jspPage.setResultMessage(false, svr.dataOut().message());
            }
        }else{
            // 默认零售客户
            String cusCode = Application.getBean(BEDefaultCusCode.class).getOtherValue(this, corpNo);
            if(Utils.isEmpty(cusCode)){
                return jspPage.setResultMessage(false, String.format(Lang.as("帐套 %s 未设置默认零售客户代码，无法添加默认零售客户的会员！"), corpNo));
            }
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_",cusCode);
            headIn.setValue("Phone_", mobile);
            headIn.setValue("Name_",name);
            headIn.setValue("Area1_",area1);
            headIn.setValue("Area1_",area1);
            headIn.setValue("Area2_",area2);
            headIn.setValue("Area3_",area3);
            headIn.setValue("Area4_",area4);
            headIn.setValue("Area5_",area5);
            if(!Utils.isEmpty(birthday)){
                headIn.setValue("BirthDay_",birthday);
            }
            // A remark is accepted only on the append path.
            String remark = getRequest().getParameter("remark");
            if (!Utils.isEmpty(remark)) {
                headIn.setValue("Remark_", remark);
            }
            // A new card gets these fixed starting values whatever the request contains.
            headIn.setValue("Status_",1);
            headIn.setValue("Level_",0);
            headIn.setValue("DisAcountType_",0);
            headIn.setValue("Discount_",1);
            headIn.setValue("Exchange_",100);
            headIn.setValue("IntegralRate_",1);
            headIn.setValue("Default_",false);

            ServiceSign svr = CrmServices.TAppVipCard.Append.callRemote(token, headIn);
            if(svr.isFail()){
                return jspPage.setResultMessage(false,svr.dataOut().message());
            }
        }
        return jspPage.setResultMessage(true, "success");
    }

    /**
     * Passes the requested function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
