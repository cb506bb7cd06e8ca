package com.telmelia.mepl.pressshopproduction.model;

/**
 * An output item of a work station: the part number shown and the item code sent.
 */
public class OutputItem {

    private String partNo;
    private String itemCode;
    private String partName;

    public String getPartNo() {
        return partNo;
    }

    public void setPartNo(String partNo) {
        this.partNo = partNo;
    }

    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }
}
