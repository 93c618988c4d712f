// Stand-in for the platform's data entity property: a named field of an entity design.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();
}
