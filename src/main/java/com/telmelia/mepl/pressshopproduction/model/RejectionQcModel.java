/*
 * Holds one rejection row's fields, each set and read through its own accessor pair with no checks
 * or conversions.
 */
package com.telmelia.mepl.pressshopproduction.model;

/**
 * One rejection row of the QC screen before it is sent.
 */
public class RejectionQcModel {

    /**
     * The quantity is kept as text; nothing here parses or checks it.
     */
    private String QTY;
    private String WorkStation;
    private String Partno;
    private String RejectionReason;
    private String INputOrOutPut;
    private String ItemCode;
    /**
     * Reads false until it is set.
     */
    private boolean TrToSuppRejStore;
    private String Operation;

    public String getQTY() {
        return QTY;
    }

    public void setQTY(String QTY) {
        this.QTY = QTY;
    }

    public String getWorkStation() {
        return WorkStation;
    }

    public void setWorkStation(String workStation) {
        WorkStation = workStation;
    }

    public String getPartno() {
        return Partno;
    }

    public void setPartno(String partno) {
        Partno = partno;
    }

    public String getRejectionReason() {
        return RejectionReason;
    }

    public void setRejectionReason(String rejectionReason) {
        RejectionReason = rejectionReason;
    }

    public String getINputOrOutPut() {
        return INputOrOutPut;
    }

    public void setINputOrOutPut(String INputOrOutPut) {
        this.INputOrOutPut = INputOrOutPut;
    }

    public String getItemCode() {
        return ItemCode;
    }

    public void setItemCode(String itemCode) {
        ItemCode = itemCode;
    }

    public boolean getTrToSuppRejStore() {
        return TrToSuppRejStore;
    }

    public void setTrToSuppRejStore(boolean trToSuppRejStore) {
        TrToSuppRejStore = trToSuppRejStore;
    }

    public String getOperation() {
        return Operation;
    }

    public void setOperation(String operation) {
        Operation = operation;
    }
}
