package kd.mmc.mrp.integrate.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPDataMatchPlugin;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.fomula.token.MethodToken;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Require;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.DataTranslator;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.strategy.ManustrategyConfirm;
import kd.mmc.mrp.model.table.ChooseCycleData;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;

public class RequireDataModel extends ResDataModel {
	
	/** LOG */
	private static Log logger = LogFactory.getLog(RequireDataModel.class);
	
	/** MRP.CONTEXT.ID */
	private String mrpContextId;
	
	/** 需求单据模型 */
	private long resRegId;
	
	private Long r2sTransId;

	private DynamicObject requireModel;

	/** MRP.DATA.TABLE.REQUIREMENT */
	private RequirementDataTable requireDatas;

	/** R2B */
	private List<FieldMapping> r2b;

	/** R2S */
	private List<FieldMapping> r2s;
	
	/** R2S-NO-FLEX */
	private List<FieldMapping> r2sNoFlex;
	
	/** R2S-BY-FLEX */
	private List<FieldMapping> r2sByFlex;
	
	/** flex-field? */
	private boolean isByFlex = false;
	
	/** material.flex.numbers */
	private Set<String> materialFlexNos = new HashSet<>();
	
	/** output-mapping */
	private List<FieldMapping> outputMapping;

	/** bm-model-entity */
	private String requireBillModelEntity;
	
	/** output entity type */
	private String outputEntity;
	
	private boolean isPlanOrderExtendEntity;

	private String outputCollaborativeorder ="mrp_collaborativeorder";
	
	/** require-fields */
	private Set<String> requireFields;

	/** is single calc */
	private boolean is_single_calc = false;
	
	public RequireDataModel(long reqResRegId, Long r2sTransId, CalEnv env){
		super(env);
		this.resRegId = reqResRegId;
		this.r2sTransId = r2sTransId;
		mrpContextId = env.getMRPContextId();
		init();
		initTableCols();

		env.addService(RequireDataModel.class, this);
	}
	
	private void init(){
		requireModel = BusinessDataServiceHelper.loadSingle(
				this.resRegId, 
				"mrp_resourceregister_cf");
		requireFields = super.buildFields(requireModel);
		r2b = this.checkB2RModelRelation(requireFields);
		outputMapping = this.checkOutputModelRelation(requireFields);
		if(requireModel.get("outputtype") != null){
			outputEntity = requireModel.getDynamicObject("outputtype").getString("id");
		}
		if(StringUtils.isEmpty(outputEntity)){
			outputEntity = "mrp_planorder";
		}
		isPlanOrderExtendEntity = MRPUtil.isPlanOrderExtendEntity(outputEntity);
		if (outputEntity.equals("mrp_simulateorder")){
			outputCollaborativeorder = "mrp_simcolorder";
		}


		RunLogModel runLogModel = env.getService(RunLogModel.class);
		String runMode = runLogModel.getRunMode();
		if("mrp_selectmaterialplan".equalsIgnoreCase(runMode) || "mrp_selectbillplan".equalsIgnoreCase(runMode)){
			String json = MRPCacheManager.getInst().getData(env, MRPRuntimeConsts.getSelectMaterialIsSingleCalcKey(env.getMRPContextId()));
			this.is_single_calc = "1".equals(json);
		}
	}
	
	@Override
	public MRPEvent getEvent(){
		MRPEvent event = new MRPDataFetchEvent4Require();
		event.setMrpContextId(mrpContextId);
		return event;
	}
	
	@Override
	public String getCacheKey() {
		return "REQUIRE_MODELS";
	}
	@Override
	public DynamicObject getModel() {
		return this.requireModel;
	}

	@Override
	public RequirementDataTable getTable() {
		return this.requireDatas;
	}

	@Override
	public Set<String> getFields() {
		return this.requireFields;
	}
	

	
	
	/**
	 * init-table-cols-full
	 */
	private void initTableCols() {
		Set<String> indexCols = new HashSet<String>();
		if(r2sTransId != null){
			DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(this.r2sTransId, "mrp_billfieldtransfer"); 
			DynamicObjectCollection entry = r2sTrans.getDynamicObjectCollection("entryentity");
			r2s = buildModelRelation(entry, requireFields, false);
			for (FieldMapping r : r2s) {
				indexCols.add(r.getFrom());
			}
			
			r2sByFlex = new ArrayList<FieldMapping>(5);
			r2sNoFlex = new ArrayList<FieldMapping>(5);
			FieldMapping flexMapping = null;
			for(FieldMapping mapping : r2s){
				if("5".equals(mapping.getConverttype())){
					isByFlex = true;
					flexMapping = mapping;
					continue;
				}
				r2sNoFlex.add(mapping);
			}
			
			if(flexMapping != null){
				String[] types = this.getMetricFlexValues(flexMapping.getFlexMetricValue()).toArray(new String[0]);
				Set<String> srcEntitys = MethodToken.loadSourceEntityTypes(this.materialFlexNos, types);
				
				DynamicObject sourceEntity = r2sTrans.getDynamicObject("srcbill");
				MainEntityType type = EntityMetadataCache.getDataEntityType(sourceEntity.getString("number"));
				DataEntityPropertyCollection props = ((EntryProp)type.getProperty("entryentity")).getItemType().getProperties();
				Set<String> ignores = new HashSet<>();
				for(int i = 0; i < props.size(); i++){
					IDataEntityProperty prop = props.get(i);
					if(prop instanceof DynamicComplexProperty){
						String entityNumber = ((DynamicComplexProperty) prop).getComplexType().getName();
						if(srcEntitys.contains(entityNumber)){
							ignores.add(("entryentity." + prop.getName()).toUpperCase());
						}
					}
				}
				for(FieldMapping mapping : r2s){
					if(ignores.contains(mapping.getFrom())){
						continue;
					}
					r2sByFlex.add(mapping);
				}
			}
		}
		if(r2b != null){
			for (FieldMapping r : r2b) {
				indexCols.add(r.getFrom());
			}
		}
		indexCols.add(DefaultField.RequireField.DATE.getName());
		indexCols.add(DefaultField.RequireField.__PRIORITY_LEVEL__.getName());
		indexCols.add(DefaultField.RequireField.PROJECTPLANMODEL.getName());
		indexCols.add(DefaultField.RequireField.VEHICLETYPE.getName());
		requireDatas = new RequirementDataTable(env, indexCols);
		
		Iterator<String> its = requireFields.iterator();
		int index = 0;
		while (its.hasNext()) {
			requireDatas.getColIdx().put(its.next().toUpperCase(), index++);
		}
		// default columns appended after the model fields
		int size = requireDatas.getColIdx().size();
		requireDatas.getColIdx().put(DefaultField.CommonField.ID.name(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MATERIALATTR.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALATTR.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.INSPECTLEADDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.INSPECTLEADDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.LEADTYPE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.LEADTYPE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.FIXEDLEADDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.FIXEDLEADDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DYNAMICLEADDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DYNAMICLEADDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PREPROCESSDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PREPROCESSDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.POSTPROCESSDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.POSTPROCESSDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DYNAMICBATCH.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DYNAMICBATCH.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DEMANDMERGERULE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DEMANDMERGERULE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.EXCEPTIONNUMBER.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REQUIREOPERAOTR.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REQUIREOPERAOTR.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__IS_MERGE_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__IS_MERGE_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_NUM_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ID_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ENTRYID_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQBILL_ENTRYSEQ_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__MERGE_REQQTY_.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__MERGE_REQQTY_.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PLAN_STRATEGY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PLAN_STRATEGY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.STAND_QTY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.STAND_QTY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.YIELD.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.YIELD.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.TOLER_OF_FORWARD.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.TOLER_OF_FORWARD.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.TOLER_OF_DELAY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.TOLER_OF_DELAY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.BILL_ENTITY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.BILL_ENTITY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__ISONWORK__.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__ISONWORK__.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REPLACEPLAN.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REPLACEPLAN.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ISREPLACEPLANMM.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ISREPLACEPLANMM.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ISREPLACE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ISREPLACE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REPLACEPRIORITY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REPLACEPRIORITY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REPLACESTRA.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REPLACESTRA.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REPLACEMETHOD.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REPLACEMETHOD.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.FLEXMETRICID.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.FLEXMETRICID.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.FLEXMETRICVALUE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.FLEXMETRICVALUE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ISDEPENTREQ.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ISDEPENTREQ.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.REQUIRETYPE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.REQUIRETYPE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MATERIALNAME.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALNAME.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MATERIALNUMBER.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALNUMBER.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PRODUCTORGNAME.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PRODUCTORGNAME.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PRODUCTORGNUMBER.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PRODUCTORGNUMBER.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PLANMODE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PLANMODE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.INVALIDDATE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.INVALIDDATE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.SAFEINVTYPE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.SAFEINVTYPE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.SAFEINVDAYS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.SAFEINVDAYS.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MATERIALFLEXPROPS.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALFLEXPROPS.getName(), size++);
		
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.IN_STORAGE_ORG.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.IN_STORAGE_ORG.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.SUPPLY_NETWORK.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_NETWORK.getName(), size++);
		
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.SUPPLY_STRATEGY.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_STRATEGY.getName(), size++);

		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.TOP_REQUIRE_DATE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.TOP_REQUIRE_DATE.getName(), size++);
		
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PLANSCOPE.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PLANSCOPE.getName(), size++);

		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.SUPPLIER.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER.getName(), size++);

		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__BOM_VERSION__.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__BOM_VERSION__.getName(), size++);

		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.__ISDEPENDENT__.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.__ISDEPENDENT__.getName(), size++);
		

		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.PRODUCT.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.PRODUCT.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ISDEPENDENT.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ISDEPENDENT.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.ALLOWDROP.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.ALLOWDROP.getName(), size++);
		
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MODULENUMERATOR.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MODULENUMERATOR.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.MODULEDENOMINATOR.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.MODULEDENOMINATOR.getName(), size++);
		if(!requireDatas.getColIdx().containsKey(DefaultField.RequireField.USERATIO.getName()))requireDatas.getColIdx().put(DefaultField.RequireField.USERATIO.getName(), size++);

		// 上次日期
		requireDatas.getColIdx().put(DefaultField.RequireField._LAST_DATE_.name(), size++);
		// 规划日期
		requireDatas.getColIdx().put(DefaultField.RequireField.__START_DATE__.name(), size++);
		// 预约日期
		requireDatas.getColIdx().put(DefaultField.RequireField.__END_DATE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PRIORITY_LEVEL__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__INV_PO_QTY__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__SUPPLY_QTY__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REAL_QUATA__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDTYPE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDAMTTYPE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDNUMERATOR__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDDENOMINATOR__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDQTY__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDFIXSCRAP__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDSCRAPRATE__.name(), size++);		
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDSUPPLYTYPE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PLAN_TAG__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__SRC_DATE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REQUIRE_SOURCE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORDER_DATE__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__MATERIALPLAN__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDMATERIALPLAN__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PLAN_USER__.name(), size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOMID__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PARENT_BOMID__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__SCRAPRATIO__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__DYNAMICSCRAPRATIO__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__FIXSCRAP__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__DYNAMICSCRAPFORMULA__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__LEADTIME__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__IS_EXPANDABLE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REAL_PARENT_MATERIAL__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_STRUCT__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PARENT_MATERIAL__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_KEY__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOM_ENTRYID__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_MATERIAL__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__REPLACE_QTY__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.PARENT_BOMNUMBER.name(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.__COPTYPE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__COPOPERATION__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDVALIDDATE__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__CHILDINVALIDDATE__.name(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.__ENTRYAUXPROPERTY__.name(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.__REMARK__.name(),size++);
		
		// if t.is_track_match AND s.trackno!=' ' AND s1.trackno!= ' ' AND s.trackno==s1.trackno 
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_TRACK_MATCH.name(),size++);
		// if t.inv_is_track_match AND s.trackno!=' ' AND i.trackno!= ' ' AND s.trackno != i.trackno 
		requireDatas.getColIdx().put(DefaultField.RequireField.INV_IS_TRACK_MATCH.name(),size++);
		// if !t.is_track_match AND s.trackno!=' ' AND s.trackno != s1.trackno 
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(),size++);

		requireDatas.getColIdx().put(DefaultField.RequireField.__QUOTA_SUPPLIER__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__IS_INTERNAL_GROSS_DEMAND__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_ORG.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_WAREHOUSE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SUPPLIER_SHIPPING.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.MATERIALMFTINFO.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MFTVERSION.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.REORDERPOINT.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MAX.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MIN.getName(),size++);

		requireDatas.getColIdx().put(DefaultField.RequireField.IS_INCLUDEREQUIRE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.DEMAND_PLANMODE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.IS_VIRTUAL_REQUIRE.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.ISSTOCKALLOT.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(),size++);
		
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHINCQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHINCREMENT.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MINBATCHQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.MAXBATCHQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.PARTITIONQTY.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.FIXEDPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.DYNAMICCYCLE.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SPECIFIEDPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.SEPARATORSYMBOL.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.INTERVALPERIOD.name(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__INVLEVEL_BILLNUMBER__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__PO_ID__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICYRICHQTY.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.RESERVEDTYPE.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLNO.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLENTRYID.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.RESERVE_BILLENTRYSEQ.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__IS_CALC_REQUIRE__.getName(),size++);

		requireDatas.getColIdx().put(DefaultField.RequireField.__EXIST_KEYPART__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__BOM_IDX__.getName(),size++);
		requireDatas.getColIdx().put(DefaultField.RequireField.__SUPPLY_IDX__.getName(),size++);
		
		// not-nullable columns
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.MATERIAL.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.BILLID.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.QTY.getName(), BigDecimal.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), Long.class);
		requireDatas.getNotNullableColMap().put(DefaultField.RequireField.DATE.getName(), Long.class);
	}

	

	/**
	 * 检查relativetransfer匹配规则
	 */
	private List<FieldMapping> checkB2RModelRelation(Set<String> fromFields) {
		DynamicObject bomModel = requireModel.getDynamicObject("relativetransfer");
		if(bomModel == null){
			return null;
		}
		bomModel = BusinessDataServiceHelper.loadSingle(bomModel.get("id"), "mrp_billfieldtransfer");
		DynamicObjectCollection relations = bomModel.getDynamicObjectCollection("entryentity");
		return buildModelRelation(relations, fromFields, false);
	}
	
	/**
	 * 检查outputmapping匹配规则
	 */
	private List<FieldMapping> checkOutputModelRelation(Set<String> fromFields) {
		if(requireModel.get("outputmapping") == null){
			requireBillModelEntity = "mrp_demandbill_model_inh";
			return new ArrayList<FieldMapping>();
		}
		DynamicObject outputModel = requireModel.getDynamicObject("outputmapping");
		outputModel = BusinessDataServiceHelper.loadSingle(outputModel.get("id"), "mrp_billfieldtransfer");
		requireBillModelEntity = outputModel.getString("srcbill.id");
		DynamicObjectCollection relations = outputModel.getDynamicObjectCollection("entryentity");
		return buildModelRelation(relations, fromFields, true);
	}

	public List<FieldMapping> getR2b() {
		return this.r2b;
	}
	

	/** cached result of r2sHavSNullValueMatch */
	private Boolean isNullValueMatch = null;
	
	public boolean r2sHavSNullValueMatch(){
		if(isNullValueMatch == null){
			isNullValueMatch = false;
			List<FieldMapping> fieldMappings = this.getR2s();
			for(FieldMapping mapping : fieldMappings){
				if(mapping.isNullValueMatch()){
					isNullValueMatch = true;
					break;
				}
			}
		}
		return isNullValueMatch;
	}
	
	public List<FieldMapping> getR2s() {
		return this.getR2s(false);
	}
	
	public List<FieldMapping> getR2s(boolean isDepentReq){
		if(isDepentReq && !r2sByFlex.isEmpty()){
			return this.r2sByFlex;
		}
		return this.r2sNoFlex;
	}
	
	
	/**
	 * metric_id JSON String ===> 【"[''a'',''b'']"】 metricValues : [''a'',''b'']		return value = [a , b]
	 * @param flexMetricValue
	 */
	public Set<String> getMetricFlexValues(String flexMetricValue) {
		Set<String> billNos = new HashSet<String>(16);
		if(StringUtils.isEmpty(flexMetricValue)) {
			return billNos;
		}
		int startIndex = flexMetricValue.indexOf("[");
		int endIndex = flexMetricValue.indexOf("]");
		if(startIndex==-1||endIndex==-1) {
			return billNos;
		}
		String value = flexMetricValue.substring(startIndex+1, endIndex);
		
		String[] nums = value.split("[,]");
		for(String num:nums) {
			if(kd.bos.dataentity.utils.StringUtils.isNotBlank(num)) {
				// strip the first and last character (the surrounding quotes)
				String billNo = num.substring(1, num.length()-1);
				billNos.add(billNo);
			}
		}
		return billNos;
	}

	public boolean isByFlex() {
		return isByFlex;
	}

	public Set<String> getMaterialFlexNos() {
		return materialFlexNos;
	}

	public List<FieldMapping> getOutputMapping() {
		return outputMapping;
	}
	
	public String getRequireBillModelEntity() {
		return requireBillModelEntity;
	}
	public String getOutputType() {
		return outputEntity;
	}
	public boolean isPlanOrderExtendEntity() {
		return isPlanOrderExtendEntity;
	}
	

	
	
	public String getOutputCollaborativeorder() {
		return outputCollaborativeorder;
	}

	private static String[] manustrategyGroupFields = new String[]{
		"id","strategy","priority"};
	
	private DataTranslator dt = new DataTranslator();
	private static final String REDIS_STRATEGY = "strategy";
	
	public void loadRequireMaterialExtProps() {
		final RequirementDataTable requireDatas = this.getTable();
		initMaterialPlanInfos();
		KDCloudMRPEnv.IMaterialPlanInfoApply applier = new KDCloudMRPEnv.IMaterialPlanInfoApply() {
			@Override
			public HashMap<String, Object> toMap(Map<String, Object> info) {
				return RequireDataModel.this.infoToRequireMap(info);
			}
			
			@Override
			public void apply(HashMap<Integer, Map<String, Object>> colVals) {
				requireDatas.applyColValues(colVals);
			}
		};
		
		loadMaterialPlanInfo(requireDatas, DefaultField.RequireField.MATERIAL.getName(), DefaultField.RequireField.SUPPLYORGUNIT.getName(), 
				DefaultField.RequireField.TRACKNUMBER.getName(),
				DefaultField.RequireField.PRODUCTIONORGUNIT.getName(), applier );
	}
	
	@Override
	protected void colValPut(Map<Integer, Map<String, Object>> colVals, int i, KDCloudMRPEnv.IMaterialPlanInfoApply applier, Map<String, Object> info) {
		PlanScopeModel planScopeModel = this.env.getService(PlanScopeModel.class);
		info = planScopeModel.loadPlanScope2RequireData(
				this.getTable().fetchRow(i), info);
		if(info != null) {
			super.colValPut(colVals, i, applier, info);
		}
	}

	public HashMap<String, Object> infoToRequireMap(Map<String, Object> info) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put(DefaultField.RequireField.REORDERPOINT.getName(), info.get("reorderpoint"));
		ret.put(DefaultField.RequireField.MAX.getName(), info.get("max"));
		ret.put(DefaultField.RequireField.MIN.getName(), info.get("min"));
		ret.put(DefaultField.RequireField.IS_INCLUDEREQUIRE.getName(), info.get("isincluderequire"));
		ret.put(DefaultField.RequireField.MATERIALATTR.getName(), MRPUtil.getInt(info, "materialattr"));
		ret.put(DefaultField.RequireField.__MATERIALPLAN__.getName(), MRPUtil.getLong(info, "id"));
		ret.put(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(), MRPUtil.getLong(info, "createorg"));
		ret.put(DefaultField.RequireField.SUPPLY_NETWORK.getName(), info.get("supplynetwork"));
		ret.put(DefaultField.RequireField.LEADTYPE.getName(), MRPUtil.getString(info, "leadtimetype"));
		ret.put(DefaultField.RequireField.FIXEDLEADDAYS.getName(), MRPUtil.getInt(info, "fixedleadtime"));
		ret.put(DefaultField.RequireField.DYNAMICLEADDAYS.getName(), MRPUtil.getInt(info, "changeleadtime"));
		ret.put(DefaultField.RequireField.INSPECTLEADDAYS.getName(), MRPUtil.getInt(info, "inspectionleadtime"));
		ret.put(DefaultField.RequireField.PREPROCESSDAYS.getName(), MRPUtil.getInt(info, "preprocessingtime"));
		ret.put(DefaultField.RequireField.POSTPROCESSDAYS.getName(), MRPUtil.getInt(info, "postprocessingtime"));
		ret.put(DefaultField.RequireField.DYNAMICBATCH.getName(), MRPUtil.getBigDecimal(info, "changebatch"));
		ret.put(DefaultField.RequireField.YIELD.getName(), MRPUtil.getBigDecimal(info, "yield"));
		ret.put(DefaultField.RequireField.__PLAN_TAG__.getName(), MRPUtil.getLong(info, "plantags"));
		ret.put(DefaultField.RequireField.__CHILDSCRAPRATE__.getName(), MRPUtil.getBigDecimal(info, "wastagerate"));
		ret.put(DefaultField.RequireField.REQUIREOPERAOTR.getName(), MRPUtil.getLong(info, "operator"));
		ret.put(DefaultField.RequireField.__PLAN_USER__.getName(), MRPUtil.getLong(info, "operator"));
	
		ret.put(DefaultField.RequireField.PLANMODE.getName(), MRPUtil.getString(info, "planmode"));
		ret.put(DefaultField.RequireField.DEMANDMERGERULE.getName(), MRPUtil.getLong(info, "demandmergerule"));
		Long manufactureGroup = MRPUtil.getLong(info, "manufacturegroup");
		String s = getDefaultStrategyByStrategyGroupId(manufactureGroup);
		ret.put(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(), s);
		if(info.get("inv_not_allow_strategy") != null){
			ret.put(DefaultField.RequireField.PLAN_STRATEGY.getName(), 0L);
		}
		ret.put(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(), info.get("allowleadtime"));
		ret.put(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(), info.get("allowdelayperiod"));
		ret.put(DefaultField.RequireField.TOLER_OF_FORWARD.getName(), info.get("leadadvance"));
		ret.put(DefaultField.RequireField.TOLER_OF_DELAY.getName(), info.get("delaytolerance"));
		
		ret.put(DefaultField.RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
		ret.put(DefaultField.RequireField.BATCHINCQTY.getName(), MRPUtil.getBigDecimal(info, "batchqty"));
		ret.put(DefaultField.RequireField.BATCHINCREMENT.getName(), MRPUtil.getBigDecimal(info, "batchincrement"));
		ret.put(DefaultField.RequireField.MINBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "minlotsize"));
		ret.put(DefaultField.RequireField.MAXBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "maxlotsize"));
		ret.put(DefaultField.RequireField.PARTITIONQTY.getName(), MRPUtil.getBigDecimal(info, "partitionbase"));
		ret.put(DefaultField.RequireField.FIXEDPERIOD.getName(), MRPUtil.getInt(info, "fixedperiod"));
		ret.put(DefaultField.RequireField.DYNAMICCYCLE.getName(), MRPUtil.getInt(info, "dynamiccycle"));
		ret.put(DefaultField.RequireField.SPECIFIEDPERIOD.getName(), MRPUtil.getLong(info, "specifiedperiod"));
		ret.put(DefaultField.RequireField.SEPARATORSYMBOL.getName(), MRPUtil.getString(info, "separatorsymbol"));
		ret.put(DefaultField.RequireField.INTERVALPERIOD.getName(), MRPUtil.getInt(info, "intervalperiod"));
		ret.put(DefaultField.RequireField.RESERVEDTYPE.getName(), MRPUtil.getString(info, "reservedtype"));
		return ret;
	}

	private String getDefaultStrategyByStrategyGroupId(Long manufactureGroup) {
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		Map<String, HashMap<String, Object>> id2ObjCache = cacheDatas.getId2ObjCache();
		if(manufactureGroup != null && manufactureGroup > 0){
			String key = "mpdm_manustrategy_group\u0001"+manufactureGroup;
			if(!id2ObjCache.containsKey(key)){
				String cacheKey = MRPRuntimeConsts.getMetaDynamicInfoKey(this.env.getMRPContextId(), key);
				String cacheVal = MRPCacheManager.getInst().getSubData(this.env, REDIS_STRATEGY, cacheKey);
				HashMap<String, Object> strategy = null;
				if(cacheVal != null){
					strategy = dt.deserialize(cacheVal, HashMap.class);
					id2ObjCache.put(key, strategy);
				}else{
					QFilter[] filters = new QFilter[]{
							new QFilter("id", "=", manufactureGroup)
					};
					String selectFields = "id, entryentity.strategynumber strategy, entryentity.priority priority";
					DataSet ds = cacheDatas.loadCacheDatas("mpdm_manustrategy_group", 
							selectFields, 
							filters, "entryentity.priority desc");
					try{
						if(ds == null){
							ds = ORM.create().queryDataSet(this.getClass().getName(), 
									"mpdm_manustrategy_group", 
									selectFields, 
									filters, 
									"entryentity.priority desc", 
									1);
						}
						if(ds.hasNext()){
							strategy = new HashMap<String, Object>();
							Row row = ds.next();
							for(String field : manustrategyGroupFields){
								strategy.put(field.trim(), row.get(field));
							}
							id2ObjCache.put(key, strategy);
							MRPCacheManager.getInst().putSubData(this.env, REDIS_STRATEGY, cacheKey, dt.serialize(strategy));
						}
					}finally{
						if(ds != null)ds.close();
					}
				}
				if(strategy != null){
					Object s = strategy.get("strategy");
					return s == null ? null : String.valueOf(s);
				}
				id2ObjCache.put(key, null);
			}else if(id2ObjCache.get(key) != null){
				Object s = id2ObjCache.get(key).get("strategy");
				return s == null ? null : String.valueOf(s);
			}
		}
		return null;
	}
	
	

	/**
	 * Builds a merge table from the merge rule, caching the loaded rule, dimension and cycle.
	 * @param ruleId
	 * @return
	 */
	public MergeDataTable createMergeTable(String ruleId) {
		DynamicObject rule = this.mergeRuleCache.get(String.valueOf(ruleId));
		if(rule == null){
			rule = reloadDataById("mpdm_mergerule", ruleId);
			this.mergeRuleCache.put(String.valueOf(ruleId), rule);
		}
		DynamicObject mergeDimen = rule.getDynamicObject("mergedimen");
		Long mdId = mergeDimen.getLong("id");
		mergeDimen = this.mergeDimenCache.get(String.valueOf(mdId));
		if(mergeDimen == null){
			mergeDimen = reloadDataById("mpdm_mergedimension", mdId);
			this.mergeDimenCache.put(String.valueOf(mdId), mergeDimen);
		}
		
		//getSplitBatch
		BigDecimal splitBatch = rule.getBigDecimal("splitbatch");
		DynamicObjectCollection entrys = mergeDimen.getDynamicObjectCollection("entryentity");
		MergeDataTable mergeDataTable = new MergeDataTable();
		List<String> mergeFields = mergeDataTable.getMergeFields();
		mergeDataTable.setSplitBatch(splitBatch);
		
		for(DynamicObject entry : entrys){
			String identif = entry.getString("attridentif").toUpperCase();
			mergeFields.add(identif);
		}
		mergeDataTable.setCycleType(rule.getString("cycletype"));
		mergeDataTable.setDynamicCycle(rule.getInt("dynamiccycle"));
		mergeDataTable.setFixedCycle(rule.getInt("fixedcycle"));
		DynamicObject chooseCycle = rule.getDynamicObject("choosecycle");
		mergeDataTable.setDateOffsetDay(rule.getInt("date_offsetday"));
		mergeDataTable.setMergeType(rule.getString("mergetype"));
		mergeDataTable.setRequireSource(rule.containsProperty("is_require_source") && rule.getBoolean("is_require_source"));
		
		if(chooseCycle != null){
			List<ChooseCycleData> cycleDatas = mergeDataTable.getChooseCycleDatas();
			Long cycleId = chooseCycle.getLong("id");
			chooseCycle = this.mergeCycleCache.get(String.valueOf(cycleId));
			if(chooseCycle == null){
				chooseCycle = reloadDataById("mpdm_mergecycle", cycleId);
				this.mergeCycleCache.put(String.valueOf(cycleId), chooseCycle);
			}
			
			DynamicObjectCollection collection = chooseCycle.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : collection){
				Date startDate = entry.getDate("entrystartdate");
				Date endDate = entry.getDate("entryenddate");
				Date mergeDate = entry.getDate("entrymergedate");
				ChooseCycleData cycleData = new ChooseCycleData(startDate, endDate, mergeDate);
				cycleDatas.add(cycleData);
			}
		}
		return mergeDataTable;
	}
	
	private HashMap<String, DynamicObject> mergeRuleCache = new HashMap<String, DynamicObject>();
	private HashMap<String, DynamicObject> mergeDimenCache = new HashMap<String, DynamicObject>();
	private HashMap<String, DynamicObject> mergeCycleCache = new HashMap<String, DynamicObject>();

	public HashMap<String, DynamicObject> getMergeRuleCache() {
		return mergeRuleCache;
	}

	public HashMap<String, DynamicObject> getMergeDimenCache() {
		return mergeDimenCache;
	}

	public HashMap<String, DynamicObject> getMergeCycleCache() {
		return mergeCycleCache;
	}

	public void loadRequireMaterialExtProps(RequireRowData rowData) {
		MtPlanInfoModel planInfo = this.env.getService(MtPlanInfoModel.class);
		initMaterialPlanInfos();
		String materialId = String.valueOf(rowData.getValue(DefaultField.RequireField.MATERIAL.getName()));
		String orgId = String.valueOf(rowData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		if(orgId == null || "null".equals(orgId)){
			orgId = String.valueOf(rowData.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		}
		Map<String, Object> info = planInfo.getMaterialPlanInfo(materialId, orgId, new HashMap<String, Object>(InvPlanUtil.getExtendValMap(this.env, rowData, 0)));
		
		if (info != null) {
			PlanScopeModel planScopeModel = this.env.getService(PlanScopeModel.class);
			info = planScopeModel.loadPlanScope2RequireData(
					rowData, info);
			if(info == null){
				return;
			}
			
			
			rowData.update(DefaultField.RequireField.MATERIALATTR.getName(), info.get("materialattr"));
			rowData.update(DefaultField.RequireField.__MATERIALPLAN__.getName(), info.get("id"));
			rowData.update(DefaultField.RequireField.MATERIALPLAN_CREATEORG.getName(), info.get("createorg"));
			rowData.update(DefaultField.RequireField.SUPPLY_NETWORK.getName(), info.get("supplynetwork"));
			rowData.update(DefaultField.RequireField.LEADTYPE.getName(), info.get("leadtimetype"));
			rowData.update(DefaultField.RequireField.FIXEDLEADDAYS.getName(), info.get("fixedleadtime"));
			rowData.update(DefaultField.RequireField.DYNAMICLEADDAYS.getName(), info.get("changeleadtime"));
			rowData.update(DefaultField.RequireField.INSPECTLEADDAYS.getName(), info.get("inspectionleadtime"));
			rowData.update(DefaultField.RequireField.PREPROCESSDAYS.getName(), info.get("preprocessingtime"));
			rowData.update(DefaultField.RequireField.POSTPROCESSDAYS.getName(), info.get("postprocessingtime"));
			rowData.update(DefaultField.RequireField.DYNAMICBATCH.getName(), info.get("changebatch"));
			rowData.update(DefaultField.RequireField.YIELD.getName(), info.get("yield"));
			rowData.update(DefaultField.RequireField.__PLAN_TAG__.getName(), info.get("plantags"));
			rowData.update(DefaultField.RequireField.__PLAN_USER__.getName(), info.get("operator"));
			rowData.update(DefaultField.RequireField.REQUIREOPERAOTR.getName(), MRPUtil.getLong(info, "operator"));
			rowData.update(DefaultField.RequireField.PLANMODE.getName(), info.get("planmode"));
			rowData.update(DefaultField.RequireField.__CHILDSCRAPRATE__.getName(), info.get("wastagerate"));
			rowData.update(DefaultField.RequireField.DEMANDMERGERULE.getName(), info.get("demandmergerule"));
			Long manufactureGroup = MRPUtil.getLong(info, "manufacturegroup");
			String s = getDefaultStrategyByStrategyGroupId(manufactureGroup);
			rowData.update(DefaultField.RequireField.DEFAULT_PLAN_STRATEGY.getName(), s);
			
			rowData.update(DefaultField.RequireField.ADVANCE_ADJUST_PERIOD.getName(), info.get("allowleadtime"));
			rowData.update(DefaultField.RequireField.DELAY_ADJUST_PERIOD.getName(), info.get("allowdelayperiod"));
			rowData.update(DefaultField.RequireField.TOLER_OF_FORWARD.getName(), info.get("leadadvance"));
			rowData.update(DefaultField.RequireField.TOLER_OF_DELAY.getName(), info.get("delaytolerance"));
			
			rowData.update(DefaultField.RequireField.BATCHPOLICY.getName(), MRPUtil.getString(info, "lotpolicy"));
			rowData.update(DefaultField.RequireField.BATCHINCQTY.getName(), MRPUtil.getBigDecimal(info, "batchqty"));
			rowData.update(DefaultField.RequireField.BATCHINCREMENT.getName(), MRPUtil.getBigDecimal(info, "batchincrement"));
			rowData.update(DefaultField.RequireField.MINBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "minlotsize"));
			rowData.update(DefaultField.RequireField.MAXBATCHQTY.getName(), MRPUtil.getBigDecimal(info, "maxlotsize"));
			rowData.update(DefaultField.RequireField.PARTITIONQTY.getName(), MRPUtil.getBigDecimal(info, "partitionbase"));
			rowData.update(DefaultField.RequireField.FIXEDPERIOD.getName(), MRPUtil.getInt(info, "fixedperiod"));
			rowData.update(DefaultField.RequireField.DYNAMICCYCLE.getName(), MRPUtil.getInt(info, "dynamiccycle"));
			rowData.update(DefaultField.RequireField.SPECIFIEDPERIOD.getName(), MRPUtil.getLong(info, "specifiedperiod"));
			rowData.update(DefaultField.RequireField.SEPARATORSYMBOL.getName(), MRPUtil.getString(info, "separatorsymbol"));
			rowData.update(DefaultField.RequireField.INTERVALPERIOD.getName(), MRPUtil.getInt(info, "intervalperiod"));
			rowData.update(DefaultField.RequireField.RESERVEDTYPE.getName(), MRPUtil.getString(info, "reservedtype"));
			
			Long manustrategy = getManustrategy(env, info, rowData, materialId, orgId);
			boolean[] param = getManustrategyParam(env, manustrategy);
			boolean isTrackMatch = param[0];
			boolean allowdrop = param[2];
			rowData.update(DefaultField.RequireField.IS_TRACK_MATCH.getName(), isTrackMatch);
			rowData.update(DefaultField.RequireField.ALLOWDROP.getName(), allowdrop);
			rowData.update(DefaultField.RequireField.INV_IS_TRACK_MATCH.getName(), true);
			rowData.update(DefaultField.RequireField.PLAN_STRATEGY.getName(), manustrategy > 0 ? manustrategy : null);
		}
	}
	

	private Long getManustrategy(CalEnv env, Map<String, Object> info, RequireRowData rowData, String materialId, String orgId) {
		Long manustrategy = 0L;
		String isEntryManustrategy = MRPUtil.getString(info, "isentrymanustrategy");
		if(ManustrategyConfirm.SUPERPARENT.getValue().equals(isEntryManustrategy)){
			// 父供需解析策略号
			return MRPUtil.convert(rowData.getValue(DefaultField.RequireField.PARENT_STRATEGY.getName()), 0L);
		}
		Integer isDependent = MRPUtil.convert(rowData.getValue(DefaultField.RequireField.__ISDEPENDENT__.getName()), 0);
		if(isDependent == 0){
			manustrategy = getManustrategyIdByTracknumber(env, MRPUtil.convert(rowData.getValue(DefaultField.RequireField.TRACKNUMBER.getName()), 0L));
		}
		if(manustrategy == 0){
			manustrategy = getManustrategyId(materialId, orgId);
		}
		return manustrategy;
	}
	
	
	
	private boolean isMatchResolverLoaded = false;
	
	private IMRPDataMatchPlugin matchResolver;
	
	public IMRPDataMatchPlugin getMatchResolver() {
		if(isMatchResolverLoaded) {
			return matchResolver;
		}
		if(this.matchResolver==null) {
			matchResolver = loadResolver(IMRPDataMatchPlugin.class, "matchresolver");
			if(matchResolver == null) {
				matchResolver = ExtPluginUtil.getProxyPlugin(null, IMRPDataMatchPlugin.class, "MRP_DATAMATCH_EXT", null);
			}
			isMatchResolverLoaded = true;
		}
		return this.matchResolver;
	}

	

	
	private boolean isDataResolverLoaded = false;
	
	private IMRPDataSourceResolver dataResolver;
	
	public IMRPDataSourceResolver getDataSourceResolver() {
		if(isDataResolverLoaded) {
			return dataResolver;
		}
		if(this.dataResolver==null) {
			dataResolver = loadResolver(IMRPDataSourceResolver.class,"dataresolver");
			if(dataResolver == null) {
				dataResolver = ExtPluginUtil.getProxyPlugin(null, IMRPDataSourceResolver.class, "MRP_DATASOURCERESOLVER_EXT", null);
			}
			isDataResolverLoaded = true;
		}
		return this.dataResolver;
	}

	

	private <T> T loadResolver(Class<T> clazz, String field) {
		T instance = null;
		DynamicObject resModel = this.requireModel;
		DynamicObject algoModule = resModel.getDynamicObject(field);
		if (algoModule != null) {
			algoModule = QueryServiceHelper.queryOne("mrp_algoregister", "algoimpletcalss",
					new QFilter[] { new QFilter("id", "=", algoModule.get("id")) });
			String implClassName = algoModule.getString("algoimpletcalss");
			try {
				instance = clazz.cast(Class.forName(implClassName).newInstance());
			} catch (Throwable e) {
				logger.error("mrprunner-ext-class-init: failed.", e);				
				throw new KDBizException(e, new ErrorCode("FAILED_TO_INIT_DATA_RESOLVER_PLUGIN",
				"FAILED_TO_INIT_DATA_RESOLVER_PLUGIN"), new Object[0]);
			}
		}
		return instance;
	}


	public void reInitRequireTbl() {
		RequirementDataTable tmpTbl = new RequirementDataTable(env,  new HashSet<String>());
		tmpTbl.setColIdx(requireDatas.getColIdx());
		tmpTbl.setFieldsMap(requireDatas.getFieldsMap());
		this.requireDatas = tmpTbl;
	}
	
	public void restoreRequireTbl(RequirementDataTable requireTbl) {
		this.requireDatas = requireTbl;
	}



	public boolean isIs_single_calc() {
		return is_single_calc;
	}
	
	
	/** 选料计划运行时待删除的计划订单 */
	private  Set<Long> selectPlanDeleteOrderIds = new HashSet<Long>(16);
	
	/** 选料计划运行时待删除的协同订单 */
	private  Set<Long> selectPlanDeleteCollIds = new HashSet<Long>(16);

	public Set<Long> getSelectPlanDeleteOrderIds() {
		return selectPlanDeleteOrderIds;
	}

	public Set<Long> getSelectPlanDeleteCollIds() {
		return selectPlanDeleteCollIds;
	}
	
}
