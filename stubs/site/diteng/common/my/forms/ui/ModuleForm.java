// Stand-in for the platform's module page: the module's readme and links to the module's pages.
package site.diteng.common.my.forms.ui;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

public abstract class ModuleForm extends CustomForm {
    @Autowired
    private ApplicationContext context;

    public abstract String getModuleReadme();

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        Webform module = getClass().getAnnotation(Webform.class);
        page.getHeader().setPageTitle(module != null ? module.name() : getClass().getSimpleName());
        new UIText(page.getContent()).setText("<p>" + HtmlWriter.escape(getModuleReadme()) + "</p>");
        if (module == null)
            return page;
        StringBuilder links = new StringBuilder("<ul>");
        for (String name : context.getBeanNamesForAnnotation(Webform.class)) {
            Class<?> clazz = context.getType(name);
            Webform item = context.findAnnotationOnBean(name, Webform.class);
            if (clazz != null && clazz != getClass() && module.module().equals(item.module()))
                links.append("<li><a href=\"").append(clazz.getSimpleName()).append("\">")
                        .append(HtmlWriter.escape(item.name())).append("</a></li>");
        }
        new UIText(page.getContent()).setText(links.append("</ul>").toString());
        return page;
    }
}
