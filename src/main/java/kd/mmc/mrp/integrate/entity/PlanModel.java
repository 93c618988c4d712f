package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.model.enums.strategy.OORBillResolveStrategy;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;

/**
 * 计划方案（运行日志所引用的方案及其参数）
 */
public class PlanModel implements IResDataInfo {

    public static final String ENTITY = "mrp_planscheme";

    private final DynamicObject plan;

    private final HashSet<String> requireOrgs;

    private final Set<String> orgs;

    private final Set<String> onWayOrgs;

    /** 需求组织 - 供应策略 */
    private final HashMap<String, SupplyStruct> priorityRelations = new HashMap<>();

    /** 中央仓（仓库\u0001仓位） - 仓库 */
    private final Map<String, List<InvWareHouseStruct>> centerWarehouse = new HashMap<>();

    public PlanModel(CalEnv env) {
        RunLogModel runLogModel = env.getService(RunLogModel.class);
        this.plan = BusinessDataServiceHelper.loadSingle(runLogModel.getPlanId(), ENTITY);
        this.requireOrgs = new HashSet<>();
        // 需求组织及其供应策略
        for (DynamicObject row : plan.getDynamicObjectCollection("orgentry")) {
            String org = String.valueOf(refId(row, "requireorg"));
            SupplyStruct struct = new SupplyStruct();
            struct.setStockSetUp(row.getString("stocksetup"));
            struct.setPlanScope(refId(row, "planscope"));
            struct.setBodtime(row.getInt("bodtime"));
            struct.getStockTypes().addAll(getIds(row, "stocktypes"));
            struct.getStockStatus().addAll(getIds(row, "stockstatus"));
            requireOrgs.add(org);
            priorityRelations.put(org, struct);
        }
        // 需求组织的各供应组织：供应比例、优先级、供应仓库及物料分仓
        for (DynamicObject row : plan.getDynamicObjectCollection("invsupplyentry")) {
            InvSupplyStruct inv = new InvSupplyStruct();
            inv.setRatio(row.getBigDecimal("ratio"));
            inv.setPriority(row.getBigDecimal("priority"));
            inv.setCenterWarehouseId(refKey(row, "centerwarehouse"));
            inv.setCenterLocationId(refKey(row, "centerlocation"));
            for (DynamicObject wh : row.getDynamicObjectCollection("warehouseentry")) {
                inv.getInvWareHouses().add(new InvWareHouseStruct(refKey(wh, "warehouse"), refKey(wh, "location"),
                        wh.getBoolean("iswaste"), wh.getBigDecimal("priority")));
            }
            for (DynamicObject mt : row.getDynamicObjectCollection("materialentry")) {
                inv.getMaterials().put(refKey(mt, "material"), new MaterialStruct(refKey(mt, "warehouse"), refKey(mt, "location"),
                        mt.getBigDecimal("ratio"), mt.getBigDecimal("priority")));
            }
            priorityRelations.get(String.valueOf(refId(row, "requireorg"))).getInvSupplys().put(refKey(row, "supplyorg"), inv);
            // 中心仓（仓库\u0001仓位）：其下各供应组织的供应仓库
            if (inv.getCenterWarehouseId() != null) {
                centerWarehouse.computeIfAbsent(inv.getCenterWarehouseId() + '\u0001'
                        + (inv.getCenterLocationId() == null ? "" : inv.getCenterLocationId()), k -> new ArrayList<>())
                        .addAll(inv.getInvWareHouses());
            }
        }
        this.orgs = getIds(plan, "invorgs");
        this.orgs.addAll(requireOrgs);
        this.onWayOrgs = getIds(plan, "onwayorgs");
        env.addService(PlanModel.class, this);
    }

    private static HashSet<String> getIds(DynamicObject obj, String field) {
        HashSet<String> ids = new HashSet<>();
        DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
        if (rows != null) {
            for (DynamicObject row : rows) {
                ids.add(String.valueOf(refId(row, "fbasedataid")));
            }
        }
        return ids;
    }

    /** 基础资料字段的id，未设置时为0 */
    static long refId(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? 0L : ref.getLong("id");
    }

    /** 基础资料字段的id，未设置时为null */
    private static String refKey(DynamicObject obj, String field) {
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? null : ref.getString("id");
    }

    public DynamicObject getPlan() {
        return plan;
    }

    /** 计划组织 */
    public String getPlanOrgId() {
        return String.valueOf(refId(plan, "planorg"));
    }

    /** 需求组织 */
    public HashSet<String> getRequirorgs() {
        return requireOrgs;
    }

    /** 可提供库存供应的组织（含需求组织） */
    public Set<String> getOrgs() {
        return orgs;
    }

    public boolean isMPS() {
        return plan.getBoolean("ismps");
    }

    public boolean isMRP() {
        return plan.getBoolean("ismrp");
    }

    public boolean isReorderPoint() {
        return plan.getBoolean("isreorderpoint");
    }

    public boolean isMaxMinInventory() {
        return plan.getBoolean("ismaxmininv");
    }

    public boolean isEnablePlanScope() {
        return plan.getBoolean("isenableplanscope");
    }

    public boolean isReplace() {
        return plan.getBoolean("isreplace");
    }

    public boolean isReserve() {
        return plan.getBoolean("isreserve");
    }

    /** "1"：弱预留的供应可被其他需求占用 */
    public String getOcpWeakReserve() {
        return plan.getString("ocpweakreserve");
    }

    public boolean isCenterWarehouse() {
        return plan.getBoolean("iscenterwarehouse");
    }

    public Map<String, List<InvWareHouseStruct>> getCenterWarehouse() {
        return centerWarehouse;
    }

    public boolean isOnWayTransfer(String orgId) {
        return onWayOrgs.contains(orgId);
    }

    public int requireDelayPeriod() {
        return plan.getInt("requiredelay");
    }

    public int supplyDelayPeriod() {
        return plan.getInt("supplydelay");
    }

    /** 提前容差（天），未设置时为0 */
    public int getTolerOfForward() {
        return plan.getInt("leadadvance");
    }

    /** 延后容差（天），未设置时为0 */
    public int getTolerOfDelay() {
        return plan.getInt("delaytolerance");
    }

    /** 计划展望期（工作日） */
    public int getPlanOutLook() {
        return plan.getInt("planoutlook");
    }

    /** 超出计算范围的单据处理方式，未设置时剔除 */
    public OORBillResolveStrategy getOORDataResolveStrategy() {
        String strategy = plan.getString("oorstrategy");
        return StringUtils.isEmpty(strategy) ? null : OORBillResolveStrategy.valueOf(strategy);
    }

    public HashMap<String, SupplyStruct> getPriorityRelations() {
        return priorityRelations;
    }

    /** 数据源优先级：resourceregisters（数据源）、supplypriority */
    public DynamicObjectCollection getResPrioritys() {
        return plan.getDynamicObjectCollection("priorityentry");
    }

    public Integer getSupplyPrioritys(String resDataId) {
        for (DynamicObject row : getResPrioritys()) {
            DynamicObject res = row.getDynamicObject("resourceregisters");
            if (res != null && res.getString("id").equals(resDataId)) {
                return row.getInt("supplypriority");
            }
        }
        return null;
    }

    /**
     * 方案参数，方案上没有该字段或值为空时返回默认值
     */
    public Object getPlanDataByParam(String param, Object defaultValue) {
        Object value = plan.containsProperty(param) ? plan.get(param) : null;
        return value == null ? defaultValue : value;
    }

    @Override
    public long getRequireResId() {
        return refId(plan, "requireres");
    }

    @Override
    public Long getR2STransId() {
        long id = refId(plan, "r2stransfer");
        return id == 0L ? null : id;
    }

    @Override
    public long getSupplyResId() {
        return refId(plan, "supplyres");
    }

    @Override
    public long getBomResId() {
        return refId(plan, "bomres");
    }
}
