/*
 * Run environment for a plan that always reports itself as special. After the base environment
 * initializes, it registers lookup index columns on the requirement and supply tables and reserves
 * an extra requirement column for unused quantity. Plan flags are read from the plan record on
 * every call. A nullable override lets callers force the replace flag and later fall back to the
 * inherited value. The requirement table can be rebuilt and afterwards put back through the shared
 * table collection.
 */
package kd.mmc.mrp.integrate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class KDCloudCPSEnv extends KDCloudMRPEnv {
    protected ResDataModelCollection tbls;
    protected Boolean isReplace;

    public KDCloudCPSEnv(DynamicObject runLog) {
        super(runLog);
    }

    @Override
    public int initRuntimeEnv() {
        // The base initialization runs first so that the table collection service exists before
        // indexes are added to its tables.
        int ret = super.initRuntimeEnv();
        // 以下列添加索引
        tbls = this.getService(ResDataModelCollection.class);
        RequirementDataTable rTbl = tbls.getRequire().getTable();
        rTbl.addIndexCol(DefaultField.RequireField.SUPPLYBILLID.getName());
        rTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());
        rTbl.addIndexCol(DefaultField.RequireField.BILLENTRYID.getName());
        // 需求未占用数量
        rTbl.getColIdx().put(DefaultField.RequireField.__UNUSED_REC_QTY__.getName(), rTbl.getColIdx().size());

        // 供应表索引列
        SupplymentDataTable sTbl = tbls.getSupply().getTable();
        sTbl.addIndexCol(DefaultField.RequireField.BILLID.getName());
        sTbl.addIndexCol(DefaultField.RequireField.BILLENTRYID.getName());
        return ret;
    }

    @Override
    public boolean isReplace() {
        boolean isReplace = super.isReplace();
        // A null override means no forced value, so the inherited setting applies. Once
        // forceChangeReplace sets true or false, that value wins until resetReplace clears it.
        if (this.isReplace == null) {
            return isReplace;
        }
        return this.isReplace;
    }

    public boolean isLet() {
        PlanModel model = this.getService(PlanModel.class);
        Boolean isLet = model.getPlan().getBoolean("islet");
        // A missing "islet" value is treated as false. The three flag getters below handle null
        // the same way.
        return (isLet == null) ? false : isLet.booleanValue();
    }

    public boolean isLotNum() {
        PlanModel model = this.getService(PlanModel.class);
        Boolean isLotNum = model.getPlan().getBoolean("islotnum");
        return (isLotNum == null) ? false : isLotNum.booleanValue();
    }

    public boolean isBatch() {
        PlanModel model = this.getService(PlanModel.class);
        Boolean isBatch = model.getPlan().getBoolean("isbatch");
        return (isBatch == null) ? false : isBatch.booleanValue();
    }

    public boolean isAdvTime() {
        PlanModel model = this.getService(PlanModel.class);
        Boolean isAdvTime = model.getPlan().getBoolean("isadvtime");
        return (isAdvTime == null) ? false : isAdvTime.booleanValue();
    }

    public String getCPSType() {
        PlanModel model = this.getService(PlanModel.class);
        String cpsType = model.getPlan().getString("cpstype");
        // Falls back to "B" when the plan has no CPS type.
        return (cpsType == null) ? "B" : cpsType;
    }

    public boolean isKeyPart() {
        // 是否仅关键件
        PlanModel model = this.getService(PlanModel.class);
        return model.getPlan().getBoolean("iskeypart");
    }

    /**
     * Takes precedence over the inherited replace flag in isReplace. Passing null has the same
     * effect as resetReplace.
     */
    public void forceChangeReplace(Boolean flag) {
        this.isReplace = flag;
    }

    public void resetReplace() {
        this.isReplace = null;
    }

    /**
     * 重新初始化需求表并返回
     */
    public RequirementDataTable reInitRequireTbl() {
        // Fetches the collection again rather than relying on the field set in initRuntimeEnv.
        tbls = this.getService(ResDataModelCollection.class);
        tbls.getRequire().reInitRequireTbl();
        return tbls.getRequire().getTable();
    }

    /**
     * 恢复需求表
     */
    public void restoreRequireTbl(final RequirementDataTable requireTbl) {
        tbls = this.getService(ResDataModelCollection.class);
        // Pair this with reInitRequireTbl: keep the table it returned and pass it back here to
        // restore it.
        tbls.getRequire().restoreRequireTbl(requireTbl);

    }

    @Override
    public boolean isSpecialPlan() {
        return true;
    }
}
