/*
 * Registers the deprecated "Crm" module entry under the management menu group, supplies its readme
 * text and hands every function id to the default module dispatcher.
 */
package com.sytenix.cus.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(module = "Crm", name = "客户管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@Deprecated
public class Crm extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("客户资料与关系管理");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
