// Stand-in for the Kingdee BOS platform: the data model of a bill form.
package kd.bos.mvc.bill;

import kd.bos.mvc.FormDataModel;

public class BillModel extends FormDataModel {
}
