// Stand-in for the Kingdee BOS platform: the rows of an entry, which know their row type and their header.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType rowType;
	private final transient DynamicObject parent;

	public DynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
		this.rowType = rowType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return rowType;
	}

	/** 新增一行 */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		row.setParent(parent);
		super.add(index, row);
	}
}
