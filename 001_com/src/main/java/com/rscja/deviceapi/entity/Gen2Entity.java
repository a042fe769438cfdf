/*
 * Plain mutable holder. Every field is an int that defaults to 0, with a getter and a setter each
 * and no range checks, so whatever a caller sets is carried on as is.
 */
package com.rscja.deviceapi.entity;

/** Gen2 Select and Query parameters of a UHF reader. */
public class Gen2Entity {
    /**
     * Fields of the EPC Gen2 Select command: which flag the Select targets, what action it
     * applies, and whether replies are truncated.
     */
    private int selectTarget;
    private int selectAction;
    private int selectTruncate;
    /**
     * Q sets the number of anti-collision slots as 2 to the power Q, so Q = 4 gives 16 slots. The
     * start, minimum and maximum fields bound how the Q algorithm moves Q during an inventory.
     */
    private int q;
    private int startQ;
    private int minQ;
    private int maxQ;
    /**
     * Fields of the Gen2 Query command: divide ratio, Miller encoding, pilot tone, which tags
     * answer by their SL flag, the session (S0 to S3) and the inventoried-flag target.
     */
    private int queryDR;
    private int queryM;
    private int queryTRext;
    private int querySel;
    private int querySession;
    private int queryTarget;
    /**
     * Backscatter link frequency, kept as the int code the caller sets.
     */
    private int linkFrequency;

    public int getSelectTarget() { return selectTarget; }
    public void setSelectTarget(int selectTarget) { this.selectTarget = selectTarget; }
    public int getSelectAction() { return selectAction; }
    public void setSelectAction(int selectAction) { this.selectAction = selectAction; }
    public int getSelectTruncate() { return selectTruncate; }
    public void setSelectTruncate(int selectTruncate) { this.selectTruncate = selectTruncate; }
    public int getQ() { return q; }
    public void setQ(int q) { this.q = q; }
    public int getStartQ() { return startQ; }
    public void setStartQ(int startQ) { this.startQ = startQ; }
    public int getMinQ() { return minQ; }
    public void setMinQ(int minQ) { this.minQ = minQ; }
    public int getMaxQ() { return maxQ; }
    public void setMaxQ(int maxQ) { this.maxQ = maxQ; }
    public int getQueryDR() { return queryDR; }
    public void setQueryDR(int queryDR) { this.queryDR = queryDR; }
    public int getQueryM() { return queryM; }
    public void setQueryM(int queryM) { this.queryM = queryM; }
    public int getQueryTRext() { return queryTRext; }
    public void setQueryTRext(int queryTRext) { this.queryTRext = queryTRext; }
    public int getQuerySel() { return querySel; }
    public void setQuerySel(int querySel) { this.querySel = querySel; }
    public int getQuerySession() { return querySession; }
    public void setQuerySession(int querySession) { this.querySession = querySession; }
    public int getQueryTarget() { return queryTarget; }
    public void setQueryTarget(int queryTarget) { this.queryTarget = queryTarget; }
    public int getLinkFrequency() { return linkFrequency; }
    public void setLinkFrequency(int linkFrequency) { this.linkFrequency = linkFrequency; }
}
