// Stand-in for the Kingdee BOS platform: the modifier field.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
}
