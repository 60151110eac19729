// Stand-in for the Kingdee BOS platform: the data model of a form.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel {
}
