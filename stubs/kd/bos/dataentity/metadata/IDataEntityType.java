// Stand-in for the platform's data entity type: the design of an entity built from the host data.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();

    IDataEntityProperty getPrimaryKey();
}
