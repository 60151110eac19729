// Stand-in for the Kingdee BOS platform: the data model of a dynamic form.
package kd.bos.mvc;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormDataModel extends AbstractFormDataModel {
}
