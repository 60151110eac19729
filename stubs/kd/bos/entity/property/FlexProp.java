// Stand-in for the Kingdee BOS platform: a flex (aux property) field.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
