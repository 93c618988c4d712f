// Stand-in for the platform's complex property: a field that holds another entity's record.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
