// Small working replacement of the OCC base module: one result row of a bill's promotion calculation (a JavaBean read by fastjson).
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/** rowType "A" main / "B" gift; proCondition "A" by quantity / "B" by amount; ids are pks. */
public class PromotionDetailParams {
    private Integer resultSeq;
    private Long materialId;
    private Long itemId;
    private Long unitId;
    private Long auxptyId;
    private BigDecimal unitTaxPrice;
    private BigDecimal qty;
    private BigDecimal giftQty;
    private BigDecimal gexPrice;
    private BigDecimal totalGexPrice;
    private BigDecimal taxAmount;
    private String billNo;
    private BigDecimal discount;
    private BigDecimal priceDiscountAmount;
    private BigDecimal deductAmount;
    private BigDecimal totalAmount;
    private BigDecimal promotionPrice;
    private Long groupId;
    private Long ladderNo;
    private String rowType;
    private Long pgGroupNo;
    private String proCondition;
    private Long typeInGroupId;
    private Long typeBetGroupId;
    private Long promStrategyId;
    private BigDecimal achieveScalar;
    private BigDecimal wholeAchieveScalar;
    private BigDecimal wholeDiscountRate;

    public Integer getResultSeq() {
        return resultSeq;
    }

    public void setResultSeq(Integer resultSeq) {
        this.resultSeq = resultSeq;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getAuxptyId() {
        return auxptyId;
    }

    public void setAuxptyId(Long auxptyId) {
        this.auxptyId = auxptyId;
    }

    public BigDecimal getUnitTaxPrice() {
        return unitTaxPrice;
    }

    public void setUnitTaxPrice(BigDecimal unitTaxPrice) {
        this.unitTaxPrice = unitTaxPrice;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getGiftQty() {
        return giftQty;
    }

    public void setGiftQty(BigDecimal giftQty) {
        this.giftQty = giftQty;
    }

    public BigDecimal getGexPrice() {
        return gexPrice;
    }

    public void setGexPrice(BigDecimal gexPrice) {
        this.gexPrice = gexPrice;
    }

    public BigDecimal getTotalGexPrice() {
        return totalGexPrice;
    }

    public void setTotalGexPrice(BigDecimal totalGexPrice) {
        this.totalGexPrice = totalGexPrice;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public BigDecimal getPriceDiscountAmount() {
        return priceDiscountAmount;
    }

    public void setPriceDiscountAmount(BigDecimal priceDiscountAmount) {
        this.priceDiscountAmount = priceDiscountAmount;
    }

    public BigDecimal getDeductAmount() {
        return deductAmount;
    }

    public void setDeductAmount(BigDecimal deductAmount) {
        this.deductAmount = deductAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getPromotionPrice() {
        return promotionPrice;
    }

    public void setPromotionPrice(BigDecimal promotionPrice) {
        this.promotionPrice = promotionPrice;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getLadderNo() {
        return ladderNo;
    }

    public void setLadderNo(Long ladderNo) {
        this.ladderNo = ladderNo;
    }

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public Long getPgGroupNo() {
        return pgGroupNo;
    }

    public void setPgGroupNo(Long pgGroupNo) {
        this.pgGroupNo = pgGroupNo;
    }

    public String getProCondition() {
        return proCondition;
    }

    public void setProCondition(String proCondition) {
        this.proCondition = proCondition;
    }

    public Long getTypeInGroupId() {
        return typeInGroupId;
    }

    public void setTypeInGroupId(Long typeInGroupId) {
        this.typeInGroupId = typeInGroupId;
    }

    public Long getTypeBetGroupId() {
        return typeBetGroupId;
    }

    public void setTypeBetGroupId(Long typeBetGroupId) {
        this.typeBetGroupId = typeBetGroupId;
    }

    public Long getPromStrategyId() {
        return promStrategyId;
    }

    public void setPromStrategyId(Long promStrategyId) {
        this.promStrategyId = promStrategyId;
    }

    public BigDecimal getAchieveScalar() {
        return achieveScalar;
    }

    public void setAchieveScalar(BigDecimal achieveScalar) {
        this.achieveScalar = achieveScalar;
    }

    public BigDecimal getWholeAchieveScalar() {
        return wholeAchieveScalar;
    }

    public void setWholeAchieveScalar(BigDecimal wholeAchieveScalar) {
        this.wholeAchieveScalar = wholeAchieveScalar;
    }

    public BigDecimal getWholeDiscountRate() {
        return wholeDiscountRate;
    }

    public void setWholeDiscountRate(BigDecimal wholeDiscountRate) {
        this.wholeDiscountRate = wholeDiscountRate;
    }
}
