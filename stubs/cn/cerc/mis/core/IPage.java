// Stand-in for the framework's page: what a form method returns; execute() writes it to the response.
package cn.cerc.mis.core;

public interface IPage {
    String execute() throws Exception;
}
