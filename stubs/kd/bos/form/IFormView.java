// Stand-in for the Kingdee BOS platform: a form view, handed in by the host.
package kd.bos.form;

public interface IFormView {

	FormShowParameter getFormShowParameter();
}
