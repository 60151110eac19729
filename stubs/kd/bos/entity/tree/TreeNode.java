// Stand-in for the Kingdee BOS platform: a node of a tree control.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	private String parentid;
	private String id;
	private String text;
	private boolean isOpened;
	private final List<TreeNode> children = new ArrayList<>();

	public TreeNode(String parentId, String id, String text) {
		this.parentid = parentId;
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void addChild(TreeNode child) {
		children.add(child);
	}
}
