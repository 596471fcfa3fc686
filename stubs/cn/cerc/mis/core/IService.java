// Stand-in for the framework's service marker: its public (IHandle, DataRow|DataSet) methods are called by ServiceSign.
package cn.cerc.mis.core;

public interface IService {
}
