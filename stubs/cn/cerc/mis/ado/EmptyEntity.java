// Stand-in for the framework's empty entity: the head or body type of a service that takes no input.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
