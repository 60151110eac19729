// Stand-in for the Kingdee BOS platform: a material field.
package kd.bos.entity.property;

public class MaterielProp extends BasedataProp {
}
