// Stand-in for the Kingdee BOS platform: a price field.
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
