/*
 * Holds one expanded BOM entry as a mutable bean: entry and BOM ids, quantity ratio and scrap
 * values, a jump flag, parent and child material, and work center, work station and
 * configured-code ids. Setters store exactly what they receive and nothing is checked, so every
 * field starts null.
 */
package kd.mpscmm.common.entity.planorder;

/**
 * BOM展开结果（一行BOM分录）
 */
public class BomBaseData {

	private Long bomEntryId;
	private Long bomId;
	/**
	 * Kept as Object with no numeric conversion: the getter hands back the same object the setter
	 * received, whatever its type.
	 */
	private Object qtydenominator;
	private Object qtynumerator;
	private Object qtytype;
	private Object scraprate;
	private Object fixscrap;
	/**
	 * A boxed Boolean, so an unset row holds null rather than false.
	 */
	private Boolean isJump;
	/** 上级物料 */
	private Long pMaterial;
	private Long materilID;
	private Long workCenterId;
	private Long workStationId;
	private Long configedCodeId;

	public Long getBomEntryId() {
		return bomEntryId;
	}

	public void setBomEntryId(Long bomEntryId) {
		this.bomEntryId = bomEntryId;
	}

	public Long getBomId() {
		return bomId;
	}

	public void setBomId(Long bomId) {
		this.bomId = bomId;
	}

	public Object getQtydenominator() {
		return qtydenominator;
	}

	public void setQtydenominator(Object qtydenominator) {
		this.qtydenominator = qtydenominator;
	}

	public Object getQtynumerator() {
		return qtynumerator;
	}

	public void setQtynumerator(Object qtynumerator) {
		this.qtynumerator = qtynumerator;
	}

	public void setQtytype(Object qtytype) {
		this.qtytype = qtytype;
	}

	public void setScraprate(Object scraprate) {
		this.scraprate = scraprate;
	}

	public void setFixscrap(Object fixscrap) {
		this.fixscrap = fixscrap;
	}

	public void setIsJump(Boolean isJump) {
		this.isJump = isJump;
	}

	public Long getPMaterialid() {
		return pMaterial;
	}

	public void setPMaterial(Long pMaterial) {
		this.pMaterial = pMaterial;
	}

	public Long getMaterilID() {
		return materilID;
	}

	public void setMaterilID(Long materilID) {
		this.materilID = materilID;
	}

	public void setWorkCenterId(Long workCenterId) {
		this.workCenterId = workCenterId;
	}

	public void setWorkStationId(Long workStationId) {
		this.workStationId = workStationId;
	}

	public Long getConfigedCodeId() {
		return configedCodeId;
	}

	public void setConfigedCodeId(Long configedCodeId) {
		this.configedCodeId = configedCodeId;
	}
}
