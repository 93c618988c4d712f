package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.xdb.merge.resultset.ObjectConverter;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MRPWorkCalendarManager;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.fomula.Expr;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.ResType;
import kd.mmc.mrp.model.enums.select.LeadType;
import kd.mmc.mrp.model.enums.strategy.BillSupplyStrategy;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.DataBalanceTable;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.model.table.utils.InvPlanUtil;
import kd.mmc.mrp.model.wrapper.FieldMapping;
import kd.mmc.mrp.mservice.batchpolicy.DirectBatchProcessor;
import kd.mmc.mrp.mservice.batchpolicy.FixedBatchProcessor;
import kd.mmc.mrp.vo.DynamicCycleVo;
import kd.mmc.mrp.vo.MergeCycleVo;

public class MRPUtil {
	private static final Log logger = LogFactory.getLog(MRPUtil.class);

	// 计数器
	private static AtomicInteger eventCounter = new AtomicInteger();
	// 存发布计数
	private static AtomicInteger eventIncCounter = new AtomicInteger();
	// 存回复计数
	private static AtomicInteger eventDecCounter = new AtomicInteger();

	public static final Map<String, Object> emptyMapNotModify = Collections.emptyMap();

	public static void resetOnCount() {
		eventCounter.set(0); // 设为0，总数
		eventIncCounter.set(0);
		eventDecCounter.set(0);
	}

	// 发布+1
	public static void onPublished() {
		int c = eventIncCounter.incrementAndGet();
		int cur = eventCounter.incrementAndGet();
		logger.info("###onPublished, 共发布=" + c + ", 现存=" + cur);
	}

	// 回复-1
	public static void onReponsed() {
		int c = eventDecCounter.incrementAndGet();
		int cur = eventCounter.decrementAndGet();
		logger.info("###onReponsed, 共返回=" + c + ", 现存=" + cur);
	}

	/**
	 * 通过MQ调用时直接返回原对象，否则返回拷贝。
	 * 
	 * @param ctx 原始环境Provider对象
	 * @return copy
	 */
	public static IMRPEnvProvider clone(IMRPEnvProvider ctx) {
		if (isByMQ())
			return ctx;
		return ctx.copy();
	}

	/**
	 * 创建一个当前日期、时分秒毫秒为0的日历对象。
	 *
	 * @return 构造的Calendar对象。
	 */
	public static Calendar createCalendar() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * 创建yyyy-MM-dd格式的日期格式化对象。
	 *
	 * @return 日期格式化对象。
	 */
	public static SimpleDateFormat createSimpleDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public static Date normalize(Date date) {
		SimpleDateFormat SDF_YYYY_MM_DD = createSimpleDateFormat();
		String dateStr = SDF_YYYY_MM_DD.format(date);
		return normalize(SDF_YYYY_MM_DD, dateStr);
	}

	/**
	 * 按指定格式解析日期字符串。
	 *
	 * @param SDF_YYYY_MM_DD 日期格式。
	 * @param dateStr        日期字符串。
	 * @return 解析后的日期。
	 */
	public static Date normalize(SimpleDateFormat SDF_YYYY_MM_DD, String dateStr) {
		try {
			return SDF_YYYY_MM_DD.parse(dateStr);
		} catch (ParseException e) {
			throw new MRPBizException(e, Errors.getDateFormatFailed());
		}
	}

	/**
	 * 比较两个时间是否相等，相等的标准是年月日相等。
	 *
	 * @param d1 时间1。
	 * @param d2 时间2。
	 * @return 比较结果。
	 */
	public static boolean dateEquals(Calendar d1, Calendar d2) {
		if ((d1 == null && d2 != null) || (d1 != null && d2 == null)) {
			return false;
		} else if (d1 == null && d2 == null) {
			return true;
		} else {
			return d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR) && d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)
					&& d1.get(Calendar.DAY_OF_MONTH) == d2.get(Calendar.DAY_OF_MONTH);
		}

	}

	public static BigDecimal multiply(BigDecimal b1, BigDecimal b2) {
		BigDecimal bd = b1.multiply(b2);
		if (bd.scale() > 10)
			return bd.setScale(10, RoundingMode.DOWN);
		return bd;
	}

	/**
	 * 转换对象为布尔值。
	 *
	 * @param src          原始值。
	 * @param defaultValue 默认值。
	 * @return 返回转换后的对象。
	 */
	public static Boolean convert(Object src, Boolean defaultValue) {
		if (src == null)
			return defaultValue;
		if (src instanceof Boolean) {
			return (Boolean) src;
		} else if (src instanceof Number) {
			Integer result = convert(src, 0);
			if (result == 0) {
				return Boolean.FALSE;
			} else {
				return Boolean.TRUE;
			}
		} else if (src instanceof String) {
			return "1".equals(src.toString()) || "true".equalsIgnoreCase(src.toString());
		} else {
			return defaultValue;
		}
	}

	public static boolean isTrue(Object val) {
		if (val == null)
			return false;
		if (val instanceof Boolean) {
			return ((Boolean) val).booleanValue();
		} else {
			String literal = String.valueOf(val);
			return !("false".equalsIgnoreCase(literal) || "0".equals(literal));
		}
	}

	@SuppressWarnings("all")
	public static boolean isEmpty(List<?> collection) {
		return collection == null || collection.isEmpty();
	}

	@SuppressWarnings("all")
	public static <T> HashSet<T> array2Set(T... values) {
		HashSet<T> set = new HashSet<>();
		for (T value : values) {
			set.add(value);
		}
		return set;
	}

	@SuppressWarnings("all")
	public static <T> HashSet<T> array2Set(List<T> values) {
		return new HashSet<>(values);
	}

	public static List<Integer> and(List<Integer> src0, List<Integer> src1) {
		if (src0 == null)
			return src1;
		if (src1 == null)
			return src0;
		List<Integer> max = src0.size() > src1.size() ? src0 : src1;
		List<Integer> min = src0.size() > src1.size() ? src1 : src0;
		HashSet<Object> set = new HashSet<>(max);
		min.removeIf(item -> !set.contains(item));
		return min;
	}

	public static List<Integer> or(List<Integer> src0, List<Integer> src1) {
		List<Integer> max = src0.size() > src1.size() ? src0 : src1;
		List<Integer> min = src0.size() > src1.size() ? src1 : src0;
		HashSet<Object> set = new HashSet<>(max);
		for (Iterator<Integer> iter = min.iterator(); iter.hasNext();) {
			Integer item = iter.next();
			if (!set.contains(item)) {
				max.add(item);
			}
		}
		return max;
	}

	/**
	 * 转换原始值为默认值类型。
	 *
	 * @param src          原始值。
	 * @param defaultValue 默认值。
	 * @return BigDecimal如果类型不是BigDecimal并且包含非法字符，将抛出异常。
	 */
	@SuppressWarnings("unchecked")
	public static <T> T convert(Object src, T defaultValue) {
		if (src == null || "null".equals(src.toString()))
			return defaultValue;
		if (src instanceof BigDecimal) {
			if (defaultValue instanceof BigDecimal) {
				return (T) src;
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(((BigDecimal) src).setScale(0, RoundingMode.HALF_UP).intValue());
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(((BigDecimal) src).setScale(0, RoundingMode.HALF_UP).longValue());
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof Integer) {
			if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal(((Integer) src).intValue());
			} else if (defaultValue instanceof Integer) {
				return (T) src;
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf(src.toString());
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof Long) {
			if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal(((Long) src).longValue());
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf(src.toString());
			} else if (defaultValue instanceof Long) {
				return (T) src;
			} else if (defaultValue instanceof String) {
				return (T) src.toString();
			}
		} else if (src instanceof String) {
			if (StringUtils.isEmpty(src.toString())) {
				return defaultValue;
			} else if (defaultValue instanceof String) {
				return (T) src;
			} else if (defaultValue instanceof BigDecimal) {
				return (T) new BigDecimal((String) src);
			} else if (defaultValue instanceof Integer) {
				return (T) Integer.valueOf((String) src);
			} else if (defaultValue instanceof Long) {
				return (T) Long.valueOf((String) src);
			}
		}
		logger.warn(String.format("mrprunner-value-convert-error, src: %s(class: %s), default: %s(class: %s)", src,
				src.getClass(), defaultValue, defaultValue == null ? "null" : defaultValue.getClass()));
		return defaultValue;
	}

	/**
	 * Date转 java.time.LocalDate LocalDate和Date互转无时分秒。
	 *
	 * @param date Date
	 * @return
	 */
	public static LocalDate date2LocalDate(Date date) {
		if (null == date) {
			return null;
		}
		return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/**
	 * java.time.LocalDate 转 Date LocalDate和Date互转无时分秒。
	 *
	 * @param localDate LocalDate
	 * @return in java.util
	 */
	public static Date localDate2Date(LocalDate localDate) {
		if (null == localDate) {
			return null;
		}
		ZonedDateTime zdt = localDate.atStartOfDay(ZoneId.systemDefault());
		return Date.from(zdt.toInstant());
	}

	/**
	 * 获得异常栈的消息。
	 *
	 * @param t 异常（一般传Throwable, e）。
	 * @return 异常栈的消息。
	 */
	public static String getStackTrace(Throwable t) {
		StringBuilder error = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		if (t == null || t.getStackTrace() == null || t.getStackTrace().length == 0) {
			return error.toString();
		}
		StackTraceElement[] details = t.getStackTrace();
		error.append(t).append("\r\n");
		for (StackTraceElement stackTraceElement : details) {
			error.append(stackTraceElement).append("\r\n");
			// 限制错误信息的长度
			if (error.length() > 3000) {
				break;
			}
		}
		return error.toString();
	}

	/**
	 * 获得异常信息。
	 *
	 * @param oldMsg 异常信息（自定义信息）。
	 * @param newMsg 新追加的异常信息。
	 * @return 异常信息。
	 */
	public static String appendExceptionMsg(Object oldMsg, String newMsg) {
		if (isNullString(newMsg)) {
			return oldMsg == null ? "" : oldMsg.toString();
		}
		StringBuilder exception = new StringBuilder();
		if (!isNullString(oldMsg)) {
			exception.append(oldMsg);
			// 已包含相同信息时不重复追加
			if (!exception.toString().contains(newMsg)) {
				exception.append("\r\n").append(" - ").append(newMsg);
			}
		} else {
			exception.append(" - ").append(newMsg);
		}
		return exception.toString();
	}

	public static String appendExceptionNumber(Object oldMsg, String newMsg) {
		if (isNullString(newMsg)) {
			return oldMsg == null ? "" : oldMsg.toString();
		}
		StringBuilder exception = new StringBuilder();
		if (!isNullString(oldMsg)) {
			exception.append(oldMsg);
			if (!exception.toString().contains(newMsg)) {
				exception.append(',').append(newMsg);
			}
		} else {
			exception.append(newMsg);
		}
		return exception.toString();
	}

	public static String mergeException(String oldExc, String newExc, String splitSign) {
		if (isNullString(oldExc)) {
			return newExc;
		}
		if (isNullString(newExc)) {
			return oldExc;
		}
		if (oldExc.equals(newExc)) {
			return oldExc;
		}
		String[] s1 = oldExc.split(splitSign);
		String[] s2 = newExc.split(splitSign);
		Set<String> set = new LinkedHashSet<>();
		Collections.addAll(set, s1);
		Collections.addAll(set, s2);
		StringBuilder sb = new StringBuilder();
		for (String str : set) {
			if (sb.length() > 0) {
				sb.append(splitSign);
			}
			sb.append(str);
		}
		return sb.toString();
	}

	/**
	 * 判断是否为 null、空白或者 <code>“null”</code>
	 *
	 * @param str 字符串。
	 * @return 判断结果。
	 */
	public static boolean isNullString(Object str) {
		return str == null || kd.bos.dataentity.utils.StringUtils.isBlank(str.toString())
				|| kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase(str.toString(), "null");
	}

	/**
	 * 根据提前期和工作日历计算需求的结束、开始、订单日期。
	 *
	 * @param require 需求行。
	 * @param qty     需求数量，为空或不大于0时取需求行的新需求数量。
	 * @param ctx     运行环境。
	 */
	public static void calcDate(RequireRowData require, BigDecimal qty, IMRPEnvProvider ctx) {
		if (qty == null || qty.compareTo(BigDecimal.ZERO) <= 0) {
			qty = require.getNewQrequireQty() == null ? BigDecimal.ZERO : require.getNewQrequireQty();
		}
		final String inv_plan_date_calc_set = ctx.getCfgValue(EnvCfgItem.INV_PLAN_DATE_CALC_SET);
		boolean isForwardSort = "FORWARD_SORT".equals(inv_plan_date_calc_set) && !ctx.isAllowPast()
				&& InvPlanUtil.isNewInvRequire(ctx, require);
		MRPWorkCalendarManager wcm = ctx.dateManager();
		String supplyOrgId = String.valueOf(
				require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		SupplyStruct ss = ctx.getPriorityRelations().get(supplyOrgId);

		// 需求日期、子项开始时间-需求时间、子项结束时间-需求时间、材料属性、检验提前时间、生产后处理时间、固定提前期、子项开始时间-订单时间、子项预处理时间
		Long date = (Long) require.getValue(DefaultField.RequireField.DATE.getName());
		Long end = (Long) require.getValue(DefaultField.RequireField.__END_DATE__.getName());
		Long start = (Long) require.getValue(DefaultField.RequireField.__START_DATE__.getName());
		int mt = convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
				MaterialAttribute.OTHER.getValue());
		Integer inspectLeadDays = convert(require.getValue(DefaultField.RequireField.INSPECTLEADDAYS.getName()), 0);
		Integer postProcessDays = convert(require.getValue(DefaultField.RequireField.POSTPROCESSDAYS.getName()), 0);
		Integer leadTime = 0;
		String leadType = (String) require.getValue(DefaultField.RequireField.LEADTYPE.getName());
		if (leadType == null) {
			leadType = LeadType.FIXED.getValue();
		}
		if (LeadType.FIXED.getValue().equals(leadType)) {
			leadTime = convert(require.getValue(DefaultField.RequireField.FIXEDLEADDAYS.getName()), 0);
		} else if (LeadType.DYNAMIC.getValue().equals(leadType)) {
			leadTime = convert(require.getValue(DefaultField.RequireField.DYNAMICLEADDAYS.getName()), 0);
			BigDecimal dynamicBatch = convert(require.getValue(DefaultField.RequireField.DYNAMICBATCH.getName()),
					BigDecimal.ZERO);
			if (dynamicBatch != null && dynamicBatch.compareTo(BigDecimal.ZERO) > 0) {
				leadTime = qty.divide(dynamicBatch, 0, RoundingMode.CEILING).intValue() * leadTime;
			}
		}
		String requireProductOrgUnitID = String.valueOf(
				require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel sOcm = wcm.get(supplyOrgId, requireProductOrgUnitID);
		// 非采购件按工作日历调整需求日期
		if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
			date = sOcm.getDate(new Date(date), true).getTimeInMillis();
		}
		// 计算子项开始时间和子项结束时间
		if (end == null) {

			// 计算结束日期
			if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
				end = date - (inspectLeadDays + postProcessDays) * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
			} else {
				end = sOcm.getDate(new Date(date), true, inspectLeadDays + postProcessDays).getTimeInMillis();
			}
			require.update(DefaultField.RequireField.__END_DATE__.getName(), end);
			// 计算开始日期
			if (start == null) {
				if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
					start = end - leadTime * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
				} else {
					start = sOcm.getDate(new Date(end), true, leadTime).getTimeInMillis();
				}
				require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
			}
		}
		// 计算子项的订单截止日期
		Integer preProcessDays = convert(require.getValue(DefaultField.RequireField.PREPROCESSDAYS.getName()),
				0);
		Long orderDate = convert(require.getValue(DefaultField.RequireField.__START_DATE__.getName()),
				Long.valueOf(System.currentTimeMillis()));
		int bodtime = ss == null ? 0 : ss.getBodtime();
		if (MaterialAttribute.PURCHASEDPART.getValue() == mt) {
			bodtime = 0;
			orderDate = orderDate - preProcessDays * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
		} else {
			orderDate = sOcm.getDate(new Date(orderDate), true, bodtime + preProcessDays).getTimeInMillis();
		}
		require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), orderDate);
		require.update(DefaultField.RequireField._LAST_DATE_.getName(), orderDate);

		// 如果截止时间小于计划时间,修改各个时间
		if (orderDate < ctx.getPlanDate().getTime() && isForwardSort) {
			// 重新计算时间
			if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
				orderDate = sOcm.getDate(new Date(ctx.getPlanDate().getTime()), false).getTimeInMillis();
				start = sOcm.getDate(new Date(orderDate), false, bodtime + preProcessDays).getTimeInMillis();
				end = sOcm.getDate(new Date(start), false, leadTime).getTimeInMillis();
				date = sOcm.getDate(new Date(end), false, inspectLeadDays
						+ postProcessDays).getTimeInMillis();
			} else {
				orderDate = ctx.getPlanDate().getTime();
				start = orderDate + (preProcessDays) * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
				end = start + leadTime * MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
				date = end + (inspectLeadDays + postProcessDays)
						* MRPRuntimeConsts.ONE_DAY_MILLISECONDS;
			}
			// 修改日期
			require.update(DefaultField.RequireField.__ORDER_DATE__.getName(), orderDate);
			require.update(DefaultField.RequireField._LAST_DATE_.getName(), orderDate);
			require.update(DefaultField.RequireField.__END_DATE__.getName(), end);
			require.update(DefaultField.RequireField.__START_DATE__.getName(), start);
			require.update(DefaultField.RequireField.DATE.getName(), date);
		}
	}

	/**
	 * 按属性类型转换值，复杂属性取其主键类型。
	 */
	@SuppressWarnings("rawtypes")
	public static Object convert(Object value, IDataEntityProperty prop) {
		Class<?> cls = prop.getPropertyType();
		if (prop instanceof IComplexProperty) {
			cls = ((IComplexProperty) prop).getComplexType().getPrimaryKey().getPropertyType();
		}
		if (value == null && cls == String.class)
			return " ";
		// 时间类型，底层用数值传递的，不能进行自动转换
		if (cls == Date.class && value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		return ObjectConverter.convert(value, cls);
	}

	private static final Map<String, DynamicObject> poTemplateMap = new ConcurrentHashMap<String, DynamicObject>(2);

	/**
	 * 获取单号。
	 *
	 * @return 单号。
	 */
	public static String genPONum(IMRPEnvProvider ctx, String orgId) {
		int genBatch = ctx.getGenBatch();
		RequireDataModel require = ctx.getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		DynamicObject poTemplate = poTemplateMap.computeIfAbsent(outputType,
				k -> BusinessDataServiceHelper.newDynamicObject(outputType));
		String cacheKey = "codeRule-not-find-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
			return UUID.randomUUID().toString().substring(0, 30);
		}
		String num;
		if (genBatch > 0) {
			ArrayBlockingQueue<String> poNumQueue = ctx.getPoNumQueue(orgId);
			num = poNumQueue.poll();
			if (StringUtils.isEmpty(num)) {
				String[] nums = genBatchPONum(ctx, orgId, genBatch, true);
				// 可能会出现编码规则依旧没有的情况，出现了再处理(无法从nums中得到此状态)
				cacheVal = ctx.getCustomParams(cacheKey);
				if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
					num = nums[0];
				} else {
					poNumQueue.addAll(Arrays.asList(nums));
					num = poNumQueue.poll();
				}
			}
		} else {
			num = CodeRuleServiceHelper.getNumber(outputType, poTemplate, orgId);
			if (StringUtils.isEmpty(num)) {
				num = UUID.randomUUID().toString().substring(0, 30);
				ctx.putCustomParams(cacheKey, "false");
			}
		}
		return num;
	}

	/**
	 * 批量获取单号。
	 *
	 * @param ctx   计算引擎上下文。
	 * @param count 编码数量。
	 * @return 生成的编码列表。
	 */
	public static String[] genBatchPONum(IMRPEnvProvider ctx, String orgId, int count) {
		return genBatchPONum(ctx, orgId, count, false);
	}

	/**
	 * @param ctx             计算引擎上下文。
	 * @param count           编码数量。
	 * @param noCodeRuleGetOne true - codeRule失败时，只生成一个UUID放入队列;false - 生成对应的UUID放入队列, 使用默认值
	 * @return
	 */
	private static String[] genBatchPONum(IMRPEnvProvider ctx, String orgId, int count, boolean noCodeRuleGetOne) {
		RequireDataModel require = ctx.getService(RequireDataModel.class);
		String outputType = require.getOutputType();
		DynamicObject poTemplate = poTemplateMap.computeIfAbsent(outputType,
				k -> BusinessDataServiceHelper.newDynamicObject(outputType));
		String cacheKey = "codeRule-not-find-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (StringUtils.isNotEmpty(cacheVal) && "false".equals(cacheVal)) {
			String[] num = new String[count];
			for (int i = 0; i < num.length; i++) {
				num[i] = UUID.randomUUID().toString().substring(0, 30);
			}
			return num;
		}
		String[] num = CodeRuleServiceHelper.getBatchNumber(outputType, poTemplate, orgId, count);
		if (num.length <= 0) {
			num = new String[noCodeRuleGetOne ? 1 : count];
			for (int i = 0; i < num.length; i++) {
				num[i] = UUID.randomUUID().toString().substring(0, 30);
			}
			ctx.putCustomParams(cacheKey, "false");
		}
		return num;
	}

	public static Long genLongId() {
		return ID.genLongId();
	}

	private static final Map<String, DynamicObject> collaborateTemplateMap = new ConcurrentHashMap<String, DynamicObject>(
			2);

	public static String genCollaborateTemplateNum(IMRPEnvProvider ctx, String orgId) {
		RequireDataModel requireDataModel = ctx.getService(RequireDataModel.class);
		String outputCollaborativeorder = requireDataModel.getOutputCollaborativeorder();
		DynamicObject collaborateTemplate = collaborateTemplateMap.computeIfAbsent(outputCollaborativeorder,
				k -> BusinessDataServiceHelper.newDynamicObject(outputCollaborativeorder));

		String cacheKey = "collaborate-codeRule-not-find-" + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (!StringUtils.isEmpty(cacheVal) && "false".equals(cacheVal)) {
			return UUID.randomUUID().toString().substring(0, 30);
		}

		String num = CodeRuleServiceHelper.getNumber(outputCollaborativeorder, collaborateTemplate, orgId);
		if (StringUtils.isEmpty(num)) {
			num = UUID.randomUUID().toString().substring(0, 30);
			ctx.putCustomParams(cacheKey, "false");
		}
		return num;
	}

	public static String genOutPutNum(IMRPEnvProvider ctx, String orgId, String outPutType) {
		String cacheKey = "codeRule-not-find-" + outPutType + '-' + orgId;
		String cacheVal = ctx.getCustomParams(cacheKey);
		if (!StringUtils.isEmpty(cacheVal) && "false".equals(cacheVal)) {
			return UUID.randomUUID().toString().substring(0, 30);
		}
		DynamicObject result = BusinessDataServiceHelper.newDynamicObject(outPutType);
		String num = CodeRuleServiceHelper.getNumber(outPutType, result, orgId);
		if (StringUtils.isEmpty(num)) {
			num = UUID.randomUUID().toString().substring(0, 30);
			ctx.putCustomParams(cacheKey, "false");
		}
		return num;
	}

	public static String getString(Map<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null)
			return null;
		return val.toString();
	}

	public static BigDecimal toBigDecimal(Object val) {
		if (val == null)
			return null;
		if (val instanceof BigDecimal)
			return ((BigDecimal) val).setScale(10, RoundingMode.DOWN);
		BigDecimal bd;
		try {
			bd = new BigDecimal(val.toString());
		} catch (Throwable e) {
			return BigDecimal.ZERO;
		}
		if (bd.scale() > 10)
			return bd.setScale(10, RoundingMode.DOWN);
		return bd;
	}

	public static BigDecimal getBigDecimal(Map<String, Object> info, String field) {
		return toBigDecimal(info.get(field));
	}

	public static Integer getInt(Map<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null)
			return null;
		if (val instanceof Integer)
			return (Integer) val;
		if (val instanceof BigDecimal)
			return ((BigDecimal) val).intValue();
		try {
			return new BigDecimal(val.toString()).intValue();
		} catch (Throwable e) {
			return -1;
		}
	}

	public static Long getLong(Map<String, Object> info, String field) {
		Object val = info.get(field);
		if (val == null)
			return null;
		if (val instanceof Long)
			return (Long) val;
		if (val instanceof BigDecimal)
			return ((BigDecimal) val).longValue();
		try {
			return new BigDecimal(val.toString()).longValue();
		} catch (Throwable e) {
			return -1L;
		}
	}

	/**
	 * 获取是否通过MQ调用方式。
	 *
	 * @return true - 通过MQ调用, false - 直接以方法调用形式调用。 默认通过MQ调用。
	 */
	public static boolean isByMQ() {
		return true;
	}

	public static int getThreadPoolSize() {
		return MRPUtil.threadPoolSize;
	}

	public static boolean isZipEnabled() {
		return MRPUtil.zipEnable;
	}

	public static int getCacheSplitSize() {
		return MRPUtil.cacheSplitSize;
	}

	public static boolean isSingleHostUseJson() {
		return MRPUtil.singleHostUseJson;
	}

	public static String row2String(Map<String, Integer> cols, Object[] row) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : cols.entrySet()) {
			sb.append('[').append(entry.getKey()).append(" : ");
			sb.append(row[entry.getValue()]).append(']');
		}
		return sb.toString();
	}

	/**
	 * 计算指定时间加上指定天数之后的时间。
	 *
	 * @param date 指定的时间。
	 * @param day  指定的天数。
	 * @return 指定时间。
	 */
	public static Date addDays(Date date, int day) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, day);
		return cal.getTime();
	}

	// region 常量

	private static int cacheSplitSize = 50;
	private static int threadPoolSize = 1;
	private static boolean zipEnable = true;

	/**
	 * 单机时是否使用json。
	 */
	private static boolean singleHostUseJson = true;

	/**
	 * 查询特定的合并日历表信息，放入缓存中
	 * 
	 * @param provider
	 * @param specialperiod
	 * @return
	 */
	public static List<MergeCycleVo> getMergeCycleVos(IMRPEnvProvider provider, long specialperiod) {
		List<MergeCycleVo> cycleList = new ArrayList<>(3);
		QFilter idFilter = new QFilter("id", "=", specialperiod);
		if (null != provider.getSpecialCycleCache().get(specialperiod)) {
			cycleList = provider.getSpecialCycleCache().get(specialperiod);
		} else {
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("MRPUtil", "mpdm_mergecycle",
					"entryentity.entrystartdate entrystartdate,entryentity.entryenddate entryenddate,"
							+ "entryentity.entrymergedate entrymergedate",
					new QFilter[] { idFilter }, "entryentity.entrymergedate asc");) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					MergeCycleVo mergeDateVo = new MergeCycleVo(normalize(row.getDate("entrystartdate")),
							normalize(row.getDate("entryenddate")), normalize(row.getDate("entrymergedate")));
					cycleList.add(mergeDateVo);
				}
			}
			provider.getSpecialCycleCache().put(specialperiod, cycleList);
		}
		return cycleList;
	}

	public static void dealSpecialCycles(IMRPEnvProvider provider, List<RSMapping> mappings, long specialperiod) {
		if (specialperiod <= 0) {
			return;
		}
		Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
		sortRsMappingsByRequireDate(mappings);
		// 查询合并日历
		List<MergeCycleVo> cycleList = getMergeCycleVos(provider, specialperiod);
		Iterator<MergeCycleVo> cycleIts = cycleList.iterator();

		if (!cycleList.isEmpty()) {
			MergeCycleVo cycleVo = cycleIts.next();
			Iterator<RSMapping> rsIts = mappings.iterator();
			Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
			RSMapping nxmapping = null;
			boolean isMatch = false;
			outer: while (rsIts.hasNext()) {
				nxmapping = rsIts.next();
				if (nxmapping.getBeforeMergedQty() == null) {
					nxmapping.setBeforeMergedQty(nxmapping.getrQty());
				}
				// 合并日期后移
				Date nxDate = new Date(
						(Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
				while (nxDate.compareTo(cycleVo.getEndDate()) > 0) {
					// 排序是递增，要换到下一特殊日历时间范围
					if (cycleIts.hasNext()) {
						cycleVo = cycleIts.next();
					} else {
						// 已超出所有合并日历范围，不再处理后续需求
						break outer;
					}
				}
				long cycleTime = cycleVo.getStartDate().getTime();
				// 判断当前订单是否跟当前所处的合并日历时间范围一致
				if (nxDate.compareTo(cycleVo.getStartDate()) >= 0 && nxDate.compareTo(cycleVo.getEndDate()) <= 0) {
					nxDate = cycleVo.getMergeDate();
					nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), nxDate.getTime());
					List<RSMapping> rsMappingList = null;
					if (null == rsMappingMap.get(cycleTime)) {
						rsMappingList = new ArrayList<>(cycleList.size());
					} else {
						rsMappingList = rsMappingMap.get(cycleVo.getStartDate().getTime());
						// 判断是否在特殊日历范围内合并
						for (RSMapping rsMapping : rsMappingList) {
							if (rsMapping.getBeforeMergedQty() == null) {
								rsMapping.setBeforeMergedQty(rsMapping.getrQty());
							}
							// 物料属性相同
							if (!convert(
									rsMapping.getRequire()
											.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
									MaterialAttribute.OTHER.getValue())
											.equals(convert(
													nxmapping.getRequire()
															.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
													MaterialAttribute.OTHER.getValue()))) {
								continue;
							}
							// 判断订单是否可以合并
							if (!DataBalanceUtil.isMatch(provider, rsMapping.getRequire(), nxmapping.getRequire(), true,
									cache)
									|| !DataBalanceUtil.isMatch(provider, nxmapping.getRequire(), rsMapping.getRequire(),
											true, cache)) {
								continue;
							}
							rsIts.remove();
							isMatch = true;
							doMergeWork(provider, nxmapping, rsMapping);
							break;
						}
					}
					// 是否进行合并
					if (!isMatch) {
						rsMappingList.add(nxmapping);
						rsMappingMap.put(cycleTime, rsMappingList);
					} else {
						isMatch = false;
					}
				} else if (nxDate.compareTo(cycleVo.getStartDate()) < 0) {
					// 早于当前合并日历范围的需求不做处理
				}
			}
			// 根据直接批量拆分合并后的需求量
			for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
				for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
					splitOrdersByDirectLotPolicy(provider, rsMapping, cache);
				}
			}
		}
	}

	public static void sortRsMappingsByRequireDate(List<RSMapping> mappings) {
		Collections.sort(mappings, new Comparator<RSMapping>() {
			@Override
			public int compare(RSMapping o1, RSMapping o2) {
				long date1 = (long) o1.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
				long date2 = (long) o2.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
				Date v1Date = new Date(date1);
				Date v2Date = new Date(date2);
				return v1Date.compareTo(v2Date);
			}
		});
	}

	public static void dealDynamicCycles(IMRPEnvProvider provider, List<RSMapping> mappings, Integer dynamicperiod) {
		if (dynamicperiod <= 0) {
			return;
		}
		Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
		sortRsMappingsByRequireDate(mappings);
		Iterator<RSMapping> rsIts = mappings.iterator();
		boolean isMatch = false;
		List<DynamicCycleVo> dynamicCycleVos = new ArrayList<>(dynamicperiod);
		while (rsIts.hasNext()) {
			RSMapping nxMapping = rsIts.next();
			if (nxMapping.getBeforeMergedQty() == null) {
				nxMapping.setBeforeMergedQty(nxMapping.getrQty());
			}
			if (dynamicCycleVos.isEmpty()) {
				DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
				dynamicCycleVos.add(dynamicCycleVo);
			} else {
				Iterator<DynamicCycleVo> dynamicCycleVoIterator = dynamicCycleVos.iterator();
				while (dynamicCycleVoIterator.hasNext()) {
					DynamicCycleVo dynamicCycleVo = dynamicCycleVoIterator.next();
					RSMapping dsMapping = dynamicCycleVo.getRsMapping();
					if (dsMapping.getBeforeMergedQty() == null) {
						dsMapping.setBeforeMergedQty(dsMapping.getrQty());
					}
					if (convert(dsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
							MaterialAttribute.OTHER.getValue())
									.equals(convert(
											nxMapping.getRequire()
													.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
											MaterialAttribute.OTHER.getValue()))) {
						long dynamicCycleTime = 0l;
						long nxTime = 0l;
						if (dynamicCycleVo.getRsMapping().getRequire()
								.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) != null) {
							dynamicCycleTime = (long) dynamicCycleVo.getRsMapping().getRequire()
									.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
						}
						if (nxMapping.getRequire()
								.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()) != null) {
							nxTime = (long) nxMapping.getRequire()
									.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName());
						}
						Date dynamicCycleDate = DateUtils.convertDate(new Date(dynamicCycleTime));
						Date nxDate = DateUtils.convertDate(new Date(nxTime));
						// 与上一订单日期相同
						boolean isDynamicMatch = dynamicCycleDate.compareTo(nxDate) == 0
								// 或累计周期数未达到动态周期
								|| dynamicCycleVo.getCount() < dynamicperiod;
						if (isDynamicMatch) {
							// 判断订单是否可以合并
							if (DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxMapping.getRequire(), true,
									cache)
									&& DataBalanceUtil.isMatch(provider, nxMapping.getRequire(), dsMapping.getRequire(),
											true, cache)) {
								// 跟上一订单日期不同，累计周期数加一
								if (dynamicCycleDate.compareTo(nxDate) != 0) {
									dynamicCycleVo.setCount(dynamicCycleVo.getCount() + 1);
								}
								doMergeWork(provider, nxMapping, dsMapping);
								isMatch = true;
							}
						}
					}
				}
				if (!isMatch) {
					// 未合并则新建一个动态周期
					DynamicCycleVo dynamicCycleVo = new DynamicCycleVo(nxMapping, 1);
					dynamicCycleVos.add(dynamicCycleVo);
				} else {
					isMatch = false;
				}
			}
		}
		for (DynamicCycleVo dynamicCycleVo : dynamicCycleVos) {
			splitOrdersByDirectLotPolicy(provider, dynamicCycleVo.getRsMapping(), cache);
		}
	}

	public static void addChildMapping(RSMapping parentMapping, RSMapping childMapping, int size) {
		addChildMapping(parentMapping, childMapping);
	}

	public static void addChildMapping(RSMapping parentMapping, RSMapping childMapping) {
		if (parentMapping.getChildMappings() == null) {
			parentMapping.setChildMappings(new LinkedList<RSMapping>());
		}
		// 调整订单日期
		childMapping.getRequire().update(DefaultField.RequireField.DATE.getName(),
				parentMapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
		// 设置供应跟踪号
		childMapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(),
				parentMapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		childMapping.getRequire().update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(),
				parentMapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
		parentMapping.getChildMappings().add(childMapping);
	}

	public static void batchRichUpdateFields(RSMapping newnxMapping, RSMapping rsmapping, String poNum, Long poId) {
		newnxMapping.getRequire().update(DefaultField.RequireField.__BATCHPOLICY_BILLNUMBER__.getName(), poNum);
		newnxMapping.getRequire().update(DefaultField.RequireField.__PO_ID__.getName(), poId);
		newnxMapping.getRequire().update(DefaultField.RequireField.BATCHPOLICYRICHDATE.getName(),
				rsmapping.getRequire().getValue(DefaultField.RequireField.DATE.getName()));
		newnxMapping.getRequire().update(DefaultField.RequireField.SUPPLY_TRACKNUMBER.getName(),
				rsmapping.getRequire().getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		newnxMapping.getRequire().update(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName(),
				rsmapping.getRequire().getValue(DefaultField.RequireField.__QUOTA_SUPPLIER__.getName()));
		newnxMapping.getRequire().update(DefaultField.RequireField.SUPPLY_MATERIALFLEXPROPS.getName(),
				rsmapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
	}

	public static class MergeCache {
		private Map<Integer, RSMapping> unMerges;
		private Map<Integer, RSMapping> merges;

		public MergeCache(int initCapacity) {
			unMerges = new HashMap<>(initCapacity);
			merges = new HashMap<>(initCapacity);
		}

		public Map<Integer, RSMapping> getUnMerges() {
			return unMerges;
		}

		public Map<Integer, RSMapping> getMerges() {
			return merges;
		}
	}

	public static void dealFixedCycles(IMRPEnvProvider provider, List<RSMapping> mappings, Integer fixedperiod) {
		if (fixedperiod <= 0) {
			return;
		}
		boolean isFlexPropMatch = provider.getCfgValue(EnvCfgItem.ENABLE_MATERIAL_EXT_PROPS);
		Map<Integer, Boolean> cache = new HashMap<>(mappings.size());
		Map<Long, MergeCache> mergeCaches = new HashMap<>(7);
		sortRsMappingsByRequireDate(mappings);
		Iterator<RSMapping> rsits = mappings.iterator();
		RSMapping nxmapping = null;
		// 起始日期
		Date startdate = null;
		// 紧邻的一个订单
		Date nxdate = null;
		// 跳跃时间范围的结束日期
		Date endDate = null;
		boolean isMatch = false;
		// 根据跳跃日历分组后的订单数据
		Map<Long, List<RSMapping>> rsMappingMap = new TreeMap<>();
		while (rsits.hasNext()) { // 逐一计算
			try (TraceSpan ts = Tracer.create("MRPUtil.dealFixedCycles-mappingCycles",
					"dealFixedCycles-mappingCycles")) {
				nxmapping = rsits.next();
				long requireFlexedProp = MRPUtil.convert(
						nxmapping.getRequire().getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()), 0L);
				Integer nxmappingKey = isFlexPropMatch
						? DataBalanceUtil.createDataCacheKey(nxmapping.getRequire(), provider.r2s(),
								Long.valueOf(requireFlexedProp))
						: DataBalanceUtil.createCacheKey(nxmapping.getRequire(), provider.r2s());
				if (nxmapping.getBeforeMergedQty() == null) {
					nxmapping.setBeforeMergedQty(nxmapping.getrQty());
				}
				if (startdate == null) {
					// 开始开始日期
					startdate = new Date((Long) nxmapping.getRequire()
							.getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
				}
				// 紧邻的需求订单日期
				nxdate = new Date(
						(Long) nxmapping.getRequire().getValue(DefaultField.RequireField.__ORIGIN_DEMAND_DATE__.getName()));
				// 下一个跳跃日历时间范围
				endDate = addDays(startdate, fixedperiod);
				while (nxdate.compareTo(endDate) >= 0) {
					// 把起始时间设置为最后一个跳跃的时间范围的第一天
					startdate = addDays(startdate, fixedperiod);
					endDate = addDays(startdate, fixedperiod);
				}
				// 判断紧邻的订单在不在当前的跳跃时间范围内
				long startTime = startdate.getTime();
				if (nxdate.compareTo(startdate) >= 0 && nxdate.compareTo(endDate) <= 0) {
					// 判断订单在同一个跳跃时间范围内
					if (rsMappingMap.get(startTime) != null) {
						MergeCache current = mergeCaches.get(startTime);
						List<RSMapping> rsMappingList = rsMappingMap.get(startTime);
						Iterator<RSMapping> rsMappingIterator = rsMappingList.iterator();
						RSMapping dsMapping = current.getUnMerges().get(nxmappingKey);
						if (dsMapping == null) {
							try (TraceSpan span = Tracer.create("MRPUtil.dealFixedCycles-fast-merged",
									"dealFixedCycles-fast-merged")) {
								dsMapping = current.getMerges().get(nxmappingKey);
								if (dsMapping != null) {
									// 物料属性相同
									if (convert(dsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
											MaterialAttribute.OTHER.getValue())
													.equals(convert(
															nxmapping.getRequire()
																	.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
															MaterialAttribute.OTHER.getValue()))) {
										// 执行合并
										doMergeWork(provider, nxmapping, dsMapping);
									}
									continue;
								}
							}
						} else {
							try (TraceSpan span = Tracer.create("MRPUtil.dealFixedCycles-fast-unMerged",
									"dealFixedCycles-fast-unMerged")) {
								if (!convert(dsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
										MaterialAttribute.OTHER.getValue())
												.equals(convert(
														nxmapping.getRequire()
																.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
														MaterialAttribute.OTHER.getValue()))) {
									continue;
								}
								// 执行合并
								doMergeWork(provider, nxmapping, dsMapping);
							}
							continue;
						}
						while (rsMappingIterator.hasNext()) {
							try (TraceSpan span1 = Tracer.create("MRPUtil.dealFixedCycles-mergeCycles",
									"dealFixedCycles-mergeCycles")) {
								dsMapping = rsMappingIterator.next();
								// 物料属性相同
								if (!convert(dsMapping.getRequire().getValue(DefaultField.RequireField.MATERIALATTR.getName()),
										MaterialAttribute.OTHER.getValue())
												.equals(convert(
														nxmapping.getRequire()
																.getValue(DefaultField.RequireField.MATERIALATTR.getName()),
														MaterialAttribute.OTHER.getValue()))) {
									continue;
								}
								// 判断订单是否可以合并
								if (!DataBalanceUtil.isMatch(provider, dsMapping.getRequire(), nxmapping.getRequire(), true,
										cache)
										|| !DataBalanceUtil.isMatch(provider, nxmapping.getRequire(), dsMapping.getRequire(),
												true, cache)) {
									continue;
								}
								doMergeWork(provider, nxmapping, dsMapping);
								isMatch = true;
								break;
							}
						}
						if (!isMatch) {
							try (TraceSpan span1 = Tracer.create("MRPUtil.dealFixedCycles-unMerged",
									"dealFixedCycles-unMerged")) {
								nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), startTime);
								rsMappingList.add(nxmapping);
								current.getUnMerges().put(nxmappingKey, nxmapping);
							}
						} else {
							try (TraceSpan span1 = Tracer.create("MRPUtil.dealFixedCycles-merged",
									"dealFixedCycles-merged")) {
								isMatch = false;
								current.getMerges().put(nxmappingKey, dsMapping);
							}
						}
					} else {
						try (TraceSpan span = Tracer.create("MRPUtil.dealFixedCycles-unMerged",
								"dealFixedCycles-unMerged")) {
							nxmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), startTime);
							List<RSMapping> rsMappingList = new LinkedList<>();
							rsMappingList.add(nxmapping);
							rsMappingMap.put(startTime, rsMappingList);
							MergeCache current = new MergeCache(7);
							mergeCaches.put(startTime, current);
							current.getUnMerges().put(nxmappingKey, nxmapping);
						}
					}
				} else if (nxdate.compareTo(startdate) < 0) {
					// 排序是递增，不应该出现临近的订单比起始日期小的情况
				}
			}
		}
		// 根据直接批量拆分合并后的需求量
		for (Map.Entry<Long, List<RSMapping>> rsMappingListEntry : rsMappingMap.entrySet()) {
			for (RSMapping rsMapping : rsMappingListEntry.getValue()) {
				try (TraceSpan ts = Tracer.create("MRPUtil.dealFixedCycles-splitOrdersByDirectLotPolicy",
						"dealFixedCycles-splitOrdersByDirectLotPolicy")) {
					splitOrdersByDirectLotPolicy(provider, rsMapping, cache);
				}
			}
		}
	}

	private static void doMergeWork(IMRPEnvProvider provider, RSMapping nxmapping, RSMapping dsMapping) {
		if (dsMapping.getVirtualQty() == null) {
			dsMapping.setVirtualQty(dsMapping.getrQty());
		}
		// 累加需求数量
		dsMapping.setrQty(dsMapping.getrQty().add(nxmapping.getrQty()));
		nxmapping.setGenPlanOrder(false);

		nxmapping.setCreateDepentRequire(false);
		// 设置当前需求下面跟着的子需求
		addChildMapping(dsMapping, nxmapping);
	}

	public static void splitOrdersByDirectLotPolicy(IMRPEnvProvider provider, RSMapping mapping,
			Map<Integer, Boolean> cache) {
		new DirectBatchProcessor(provider).splitOrdersByDirectLotPolicy(mapping, cache);
	}

	public static void splitOrdersByFixedLotPolicy(IMRPEnvProvider provider, RSMapping mapping,
			Map<Integer, Boolean> cache) {
		new FixedBatchProcessor(provider).splitOrdersByFixedLotPolicy(mapping, cache);

	}

	/**
	 * 按工作日历调整需求日期，并清空开始、结束日期
	 * 
	 * @param orders         累计的需求订单数
	 * @param date           订单日期
	 * @param intervalperiod 间隔阈值
	 * @param rsmapping      需求订单
	 */
	public static Date updateDates(int orders, Date date, int intervalperiod, RSMapping rsmapping, IMRPEnvProvider provider) {
		RequireRowData rsRequire = rsmapping.getRequire();
		Date newDate = getDateByCalendar(date, rsmapping, provider);
		// 更新需求的订单日期
		rsmapping.getRequire().update(DefaultField.RequireField.DATE.getName(), newDate.getTime());
		// 清空开始、结束日期
		rsRequire.update(DefaultField.RequireField.__START_DATE__.getName(), null);
		rsRequire.update(DefaultField.RequireField.__END_DATE__.getName(), null);
		rsmapping.setRequire(rsRequire);
		return newDate;
	}

	/**
	 * 跟据日历管理器获得需求日期
	 * 
	 * @param date
	 * @return
	 */
	public static Date getDateByCalendar(Date date, RSMapping rsmapping, IMRPEnvProvider provider) {
		return new Date(
				getNetRequireDateTimeByCalendar(provider, date.getTime(), rsmapping.getRequire()));
	}

	/**
	 * 跟据日历管理器获得需求日期
	 * 
	 * @param ctx
	 * @param date
	 * @param require
	 * @return
	 */
	public static Long getNetRequireDateTimeByCalendar(IMRPEnvProvider ctx, Long date,
			RequireRowData require) {
		String supplyOrgId = String
				.valueOf(require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		String requireProductOrgUnitID = String
				.valueOf(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		OrgBasedCalendarModel sOcm = ctx.dateManager().get(supplyOrgId, requireProductOrgUnitID);
		int mt = MRPUtil.convert(require.getValue(DefaultField.RequireField.MATERIALATTR.getAlias()),
				MaterialAttribute.OTHER.getValue());
		if (date <= ctx.getPlanDate().getTime() && !ctx.isAllowPast()) {
			if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
				date = sOcm.getDate(ctx.getPlanDate(), false).getTimeInMillis();
			} else {
				date = ctx.getPlanDate().getTime();
			}
		} else {
			if (MaterialAttribute.PURCHASEDPART.getValue() != mt) {
				date = sOcm.getDate(new Date(date), true).getTimeInMillis();
			}
		}
		return date;
	}

	public static int getIntervalperiod(RequireRowData requireData) {
		String separatorsymbol = requireData.getString(DefaultField.RequireField.SEPARATORSYMBOL.getName());
		int intervalperiod = Math.abs(
				convert(requireData.getValue(DefaultField.RequireField.INTERVALPERIOD.getName()), 0));
		if ("B".equals(separatorsymbol)) {
			intervalperiod = -intervalperiod;
		} else if (StringUtils.isEmpty(separatorsymbol)) {
			intervalperiod = 0;
		}
		return intervalperiod;
	}

	public static void updateOrderQty(IMRPEnvProvider provider, RSMapping mapping) {
		RequireRowData require = mapping.getRequire();
		BigDecimal yield = BigDecimal.ONE;
		BigDecimal rQty = mapping.getrQty();
		if (provider.isYield()) {
			Object myield = require.getValue(DefaultField.RequireField.YIELD.getName());
			yield = MRPUtil.toBigDecimal(myield);
		}
		BigDecimal orderQty = calcYield(yield, require.getValue(DefaultField.RequireField.BASEUNIT.getName()), rQty,
				provider, false);
		mapping.setrQty(orderQty);
	}

	public static BigDecimal calcYield(BigDecimal yield, Object unitId, BigDecimal rQty, IMRPEnvProvider provider,
			boolean isMultiply) {
		if (yield == null || yield.compareTo(BigDecimal.ZERO) <= 0) {
			yield = BigDecimal.ONE;
		}
		UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
		if (isMultiply) {
			return rQty.multiply(yield).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
		}
		return rQty.divide(yield, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
	}

	public static class UnitPrecisionParam {
		public final int scale;
		public final RoundingMode roundingMode;

		public UnitPrecisionParam(int scale, RoundingMode roundingMode) {
			this.scale = scale;
			this.roundingMode = roundingMode;
		}
	}

	public static UnitPrecisionParam getUnitPrecisionParam(Object unitId, IMRPEnvProvider provider) {
		HashMap<Integer, String> unit = provider.getUnit(unitId);

		int precision = Integer.parseInt(unit.getOrDefault(1, "4"));
		String precisionaccount = unit.getOrDefault(2, "1");

		RoundingMode roundingMode = RoundingMode.HALF_UP;
		if (precisionaccount.equalsIgnoreCase("2")) {
			roundingMode = RoundingMode.FLOOR;
		} else if (precisionaccount.equalsIgnoreCase("3")) {
			roundingMode = RoundingMode.CEILING;
		}
		return new UnitPrecisionParam(precision, roundingMode);
	}

	/**
	 * 按BOM子项损耗率、固定损耗和损耗率公式计算数量。
	 * 
	 * @param ctx         运行上下文。
	 * @param qty         需求数量。
	 * @param bomEntryRow bom分录行。
	 */
	public static BigDecimal calScrapRation(IMRPEnvProvider ctx, BigDecimal qty, RowData bomEntryRow) {
		boolean isScrapRation = ctx.isScrapRation();
		if (isScrapRation) {
			// 子项损耗率、子项固定损耗、损耗率公式
			BigDecimal scraprate = bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()) == null
					? BigDecimal.ZERO
					: MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDSCRAPRATE.getName()));
			BigDecimal fixedscrap = bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()) == null
					? BigDecimal.ZERO
					: MRPUtil.toBigDecimal(bomEntryRow.getValue(DefaultField.BOMField.CHILDFIXEDSCRAP.getName()));
			String wastagerateformula = bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()) == null
					? "B"
					: String.valueOf(bomEntryRow.getValue(DefaultField.BOMField.WASTAGERATEFORMULA.getName()));
			// 判断公式
			UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(bomEntryRow.getValue(DefaultField.BOMField.CHILDUNIT.getName()), ctx);
			if (wastagerateformula.equals("A"))
				qty = qty.divide(BigDecimal.ONE.subtract(scraprate), unitPrecisionParam.scale,
						unitPrecisionParam.roundingMode).add(fixedscrap);
			else if (wastagerateformula.equals("B"))
				qty = MRPUtil.multiply(scraprate.add(BigDecimal.ONE), qty).add(fixedscrap)
						.setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
		}
		return qty;
	}

	public static void findWastageFormula(IMRPEnvProvider ctx, RowData bomEntryRow, String material, String org) {
		String wastagerateformula = bomEntryRow.getString(DefaultField.BOMField.WASTAGERATEFORMULA.getName());
		if (wastagerateformula == null) {
			Map<String, Object> info = ctx.getMaterialPlanInfo(material, org,
					new HashMap<>(InvPlanUtil.getExtendValMap(ctx, bomEntryRow, 2)));
			Object formula = info == null ? null : info.get("wastagerateformula");
			if (formula == null) {
				formula = "B";
			}
			wastagerateformula = String.valueOf(formula);
			bomEntryRow.update(DefaultField.BOMField.WASTAGERATEFORMULA.getName(), wastagerateformula);
		}
	}

	// 去掉首尾引号后解析为表达式
	public static void parseFormula(FieldMapping mapping, String condition, StringBuilder message) {
		String bakcondition = condition;
		if (!StringUtils.isEmpty(condition)) {
			if (condition.startsWith("\"") || condition.startsWith("'")) {
				condition = condition.substring(1);
			}
			if (condition.endsWith("\"") || condition.endsWith("'")) {
				condition = condition.substring(0, condition.length() - 1);
			}
			try {
				mapping.setValueFormula(new Expr(condition));
				mapping.setFormulaValue(condition);
				if (condition.contains("@requireData.#IS_NULL_SUPPLY_MATCH")) {
					mapping.setNullValueMatch(true);
				}
			} catch (Throwable e) {
				// 以单引号包裹的条件解析失败时直接忽略
				if (bakcondition.startsWith("'") && bakcondition.endsWith("'") && bakcondition.length() >= 2) {
					return;
				}
				logger.error(String.format("公式解析出错:%s", e.getMessage()), e);
				if (mapping.getValueFormula() == null || !mapping.getValueFormula().isWellFormatted()) {
					message.append(Tips.getErrorParseB2rFormula());
					message.append('，');
					message.append('【');
					message.append(mapping.getFrom());
					message.append('】');
					message.append('，');
					message.append('【');
					message.append(mapping.getTo());
					message.append('】');
				}
			}
		}
	}

	public static boolean hasException(String exp) {
		return exp.contains("83") || exp.contains("84") || exp.contains("87") || exp.contains("88") || exp.contains("90")
				|| exp.contains("95") || exp.contains("96") || exp.contains("97")
				|| exp.contains("89") || exp.contains("101") || exp.contains("102") || exp.contains("110")
				|| exp.contains("111") || exp.contains("112");
	}

	public static boolean hasExceptionSupply(String exp) {
		return hasException(exp) || exp.contains("85") || exp.contains("86") || exp.contains("93") || exp.contains("103");
	}

	public static boolean removeException(String exp) {
		return exp.contains("83") || exp.contains("84") || exp.contains("85") || exp.contains("86");
	}

	public static Set<Long> setStringParseLong(Set<String> sets) {
		Set<Long> setLong = new HashSet<>(sets.size());
		for (String str : sets) {
			setLong.add(Long.valueOf(str));
		}
		return setLong;
	}

	// 最大量
	private static final BigDecimal MAX_QTY = new BigDecimal("10000000000000");

	// 是否超出最大量
	public static boolean isExceededQty(BigDecimal qty) {
		return MAX_QTY.compareTo(qty == null ? BigDecimal.ZERO : qty) <= 0;
	}

	public static boolean isPlanOrderExtendEntity(String entityId) {
		String oql = "select fparentid from T_META_ENTITYDESIGN where fnumber = ?";
		try (DataSet dataSet = DB.queryDataSet(MRPUtil.class.getSimpleName(), DBRoute.meta, oql,
				new Object[] { entityId })) {
			if (!dataSet.hasNext())
				return false;
			Row row = dataSet.next();
			String fparentid = row.getString("fparentid");
			return isPlanOrderExtendEntityById(fparentid);
		}
	}

	private static boolean isPlanOrderExtendEntityById(String id) {
		if (kd.bos.dataentity.utils.StringUtils.isBlank(id))
			return false;
		// 计划订单
		if ("266JL+3OF5U=".equalsIgnoreCase(id))
			return true;
		String oql = "select fparentid from T_META_ENTITYDESIGN where fid = ?";
		try (DataSet dataSet = DB.queryDataSet(MRPUtil.class.getSimpleName(), DBRoute.meta, oql,
				new Object[] { id })) {
			if (!dataSet.hasNext())
				return false;
			Row row = dataSet.next();
			String fparentid = row.getString("fparentid");
			return isPlanOrderExtendEntityById(fparentid);
		}
	}

	public static RowData createCollaborateSupplyByRequire(IMRPEnvProvider ctx, RequireRowData require, Object billId,
			Object billNum) {
		ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
		SupplymentDataTable supplyDatas = resDataModel.getSupply().getTable();
		RowData supply = new RowData(supplyDatas.getSrcDatas(), supplyDatas.getColIdx(),
				new Object[supplyDatas.getColIdx().size()], supplyDatas.size(), ResType.SUPPLY);
		supply.update(DefaultField.CommonField.__MODEL_NUMBER__.name(),
				ResManager.loadKDString("新建协同计划单", "MRPUtil_0", "mmc-mrp-mservice"));
		supply.update(DefaultField.SupplyField.BILL_ENTITY.getName(),
				resDataModel.getRequire().getOutputCollaborativeorder());
		supply.update(DefaultField.SupplyField.SUPPLYORGUNIT.getName(),
				require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		supply.update(DefaultField.SupplyField.MATERIAL.getName(),
				require.getValue(DefaultField.RequireField.MATERIAL.getName()));
		supply.update(DefaultField.SupplyField.QTY.getName(),
				require.getValue(DefaultField.RequireField.QTY.getName()));
		supply.update(DefaultField.SupplyField.DATE.getName(),
				require.getValue(DefaultField.RequireField.DATE.getName()));
		supply.update(DefaultField.SupplyField.BILLID.getName(), billId);
		supply.update(DefaultField.SupplyField.BILLNUMBER.getName(), billNum);
		supply.update(DefaultField.SupplyField.__IS_OCCUPIED__.getName(), true);
		supply.update(DefaultField.SupplyField.SUPPLYOPERATOR.getName(),
				require.getValue(DefaultField.RequireField.REQUIREOPERAOTR.getName()));
		supply.update(DefaultField.SupplyField.SUPPLANTAG.getName(),
				require.getValue(DefaultField.RequireField.__PLAN_TAG__.getName()));
		supply.update(DefaultField.SupplyField.MATERIALFLEXPROPS.getName(),
				require.getValue(DefaultField.RequireField.MATERIALFLEXPROPS.getName()));
		supply.update(DefaultField.SupplyField.TRACKNUMBER.getName(),
				require.getValue(DefaultField.RequireField.TRACKNUMBER.getName()));
		supply.update(DefaultField.SupplyField.PROJECTNUMBER.getName(),
				require.getValue(DefaultField.RequireField.PROJECTNUMBER.getName()));
		supply.update(DefaultField.SupplyField.PLANSCOPE.getName(),
				require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
		return supply;
	}

	public static boolean isTransferRequire(HashSet<String> requireOrgs, String supplyOrgId, RequireRowData require) {
		// 超出内部组织范围
		if (!requireOrgs.contains(supplyOrgId)) {
			String msg = appendExceptionMsg(require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
					ResManager.loadKDString("超出计算范围，仅产生协同计划订单供应。", "MRPUtil_1", "mmc-mrp-mservice"));
			require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
			String num = appendExceptionNumber(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()),
					"82");
			require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			return false;
		}
		// 内协组织死循环：供应组织已在需求组织链中，添加异常信息并返回false
		String rc = (String) require.getValue(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName());
		if (rc != null && rc.contains(getWrapOrgId(supplyOrgId))) {
			String msg = appendExceptionMsg(require.getValue(DefaultField.RequireField.EXCEPTIONMESSAGE.getName()),
					ResManager.loadKDString("内协组织死循环。", "MRPUtil_2", "mmc-mrp-mservice"));
			require.update(DefaultField.RequireField.EXCEPTIONMESSAGE.getName(), msg);
			String num = appendExceptionNumber(require.getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName()),
					"89");
			require.update(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), num);
			return false;
		}
		return true;
	}

	public static boolean transferRequire(HashSet<String> requireOrgs, Object originRequireOrg, String supplyOrgId,
			RowData supply, RequireRowData require, RequireRowData transfer, DataBalanceTable detailTbl) {
		if (!isTransferRequire(requireOrgs, supplyOrgId, require)) {
			return false;
		}
		// 内协组织，组织转换
		// 组织链
		String rc = (String) require.getValue(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName());
		if (rc == null) {
			rc = getWrapOrgId(require.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		}
		rc = rc + "\u0001" + getWrapOrgId(supplyOrgId);
		// 原单据/行
		if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTITY.getName()) == null) {
			transfer.update(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(),
					transfer.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
		}
		if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLID.getName()) == null) {
			transfer.update(DefaultField.RequireField.ORIGIN_BILLID.getName(),
					transfer.getValue(DefaultField.RequireField.BILLID.getName()));
		}
		if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName()) == null) {
			transfer.update(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(),
					transfer.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
		}
		if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName()) == null) {
			transfer.update(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(),
					transfer.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
		}
		if (transfer.getValue(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName()) == null) {
			transfer.update(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(),
					transfer.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
		}
		// 需求单/行，
		transfer.update(DefaultField.RequireField.PRODUCTIONORGUNIT.getName(),
				require.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()));
		transfer.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(), null);
		// 供应单据/行，
		transfer.update(DefaultField.RequireField.BILLID.getName(), supply.getValue(DefaultField.SupplyField.BILLID.getName()));
		transfer.update(DefaultField.RequireField.BILLNUMBER.getName(), supply.getValue(DefaultField.SupplyField.BILLNUMBER.getName()));
		transfer.update(DefaultField.RequireField.BILLENTRYID.getName(), null);
		transfer.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), null);
		
		transfer.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), ResManager.loadKDString("协同计划订单", "MRPUtil_3", "mmc-mrp-mservice"));
		transfer.update(DefaultField.RequireField.BILL_ENTITY.getName(), supply.getValue(DefaultField.SupplyField.BILL_ENTITY.getName()));
		
		updateTransferRequire(transfer, require, rc, originRequireOrg);
		transfer.update(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName(), null);
		return true;
	}

	public static void updateTransferRequire(RequireRowData transfer, RequireRowData require, String rc,
			Object originRequireOrg) {
		// 转移后的对象，需要重置
		transfer.update(DefaultField.RequireField.MATERIALATTR.getName(), null);
		DataBalanceUtil.clearRequireData(transfer);
		// 组织链
		transfer.update(DefaultField.RequireField.__REQUIRE_ORG_CHAIN__.getName(), rc);
		// 原需求组织
		transfer.update(DefaultField.RequireField.__ORIGIN_REQUIRE_ORG__.getName(), originRequireOrg);
		// 传递需求的供应策略
		transfer.update(DefaultField.RequireField.DEMAND_SUPPLY_STRATEGY.getName(),
				require.getValue(DefaultField.RequireField.SUPPLY_STRATEGY.getName()));
		if (BillSupplyStrategy.INVENTORY.getValue()
				.equals(require.getString(DefaultField.RequireField.SUPPLY_STRATEGY.getName()))) {
			transfer.update(DefaultField.RequireField.IN_STORAGE_ORG.getName(),
					require.getValue(DefaultField.RequireField.IN_STORAGE_ORG.getName()));
			transfer.update(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName(),
					require.getValue(DefaultField.RequireField.IN_STORAGE_WAREHOUSE.getName()));
			transfer.update(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName(),
					require.getValue(DefaultField.RequireField.IN_STORAGE_SHIPPING.getName()));
			// 计算范围
			transfer.update(DefaultField.RequireField.DEMANDPLANSCOPE.getName(),
					require.getValue(DefaultField.RequireField.PLANSCOPE.getName()));
			transfer.update(DefaultField.RequireField.DEMAND_PLANMODE.getName(),
					require.getValue(DefaultField.RequireField.PLANMODE.getName()));
			transfer.update(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName(),
					require.getValue(DefaultField.RequireField.__INVLEVEL_REQUIRE__.getName()));
			transfer.update(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName(),
					require.getValue(DefaultField.RequireField.IS_INV_WATER_LEVEL.getName()));
		}

		
	}

	private static String getWrapOrgId(Object orgId) {
		return String.format("@%s@", orgId);
	}

	/**
	 * 是否需要预留
	 * 
	 * @param calEnv
	 * @param require
	 * @return
	 */
	public static boolean isNeedReserve(CalEnv calEnv, RequireRowData require) {
		PlanModel planModel = calEnv.getService(PlanModel.class);
		String reservedType = require.getString(DefaultField.RequireField.RESERVEDTYPE.getName());
		return planModel.isReserve() && kd.bos.dataentity.utils.StringUtils.isNotBlank(reservedType)
				&& !kd.bos.dataentity.utils.StringUtils.equals(reservedType, "C");
	}

	/**
	 * 计算获得合适的数量
	 * 
	 * @param unitId
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static BigDecimal divide(IMRPEnvProvider provider, Object unitId, BigDecimal b1, BigDecimal b2) {
		UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
		return b1.divide(b2, unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
	}

	/**
	 * 计算获得合适的数量
	 * 
	 * @param unitId
	 * @param b1
	 * @param b2
	 * @return
	 */
	public static BigDecimal multiply2(IMRPEnvProvider provider, Object unitId, BigDecimal b1, BigDecimal b2) {
		UnitPrecisionParam unitPrecisionParam = getUnitPrecisionParam(unitId, provider);
		return b1.multiply(b2).setScale(unitPrecisionParam.scale, unitPrecisionParam.roundingMode);
	}

	public static void addInvPlanMaterial(CalEnv ctx, Long orgId, Long masterId, String planMode,
			Set<String> invPlanMaterials) {
		PlanModel pm = ctx.getService(PlanModel.class);
		boolean isReorderPoint = pm.isReorderPoint();
		boolean isMaxMin = pm.isMaxMinInventory();
		Set<String> requireOrgs = pm.getRequirorgs();
		if (requireOrgs.contains(String.valueOf(orgId))) {
			if (isReorderPoint && MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(planMode)) {
				invPlanMaterials.add(String.valueOf(masterId));
			} else if (isMaxMin && MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(planMode)) {
				invPlanMaterials.add(String.valueOf(masterId));
			}
		}
	}

	public static String subExceptionMsg(String msg) {
		if (msg != null && msg.length() > 250) {
			msg = msg.substring(0, 250);
		}
		return msg;
	}

	/**
	 * 是否移除历史单据
	 * 
	 * 仅处理计划订单和协同计划订单：选择单据计划时，本次删除的单据直接移除；
	 * 选择物料或单据计划时，按层级判断单据是否已被删除，选择单据计划从上一层开始判断。
	 * 
	 * @param env
	 * @param billId
	 * @param billEntity
	 * @param llc
	 * @return
	 */
	public static boolean isRemoveHisBill(CalEnv env, Long billId, String billEntity, int llc) {
		CacheDatas cacheDatas = env.getService(CacheDatas.class);
		RequireDataModel requireDataModel = env.getService(RequireDataModel.class);
		if (requireDataModel.getOutputType().equals(billEntity)
				|| requireDataModel.getOutputCollaborativeorder().equals(billEntity)) {
			if (cacheDatas.isSelectBillPlan()) {
				// 选择单据计划下，根据本次需要忽略的数据过滤
				if (requireDataModel.getOutputType().equals(billEntity)) {
					if (requireDataModel.getSelectPlanDeleteOrderIds().contains(billId)) {
						return true;
					}
				}
				if (requireDataModel.getOutputCollaborativeorder().equals(billEntity)) {
					if (requireDataModel.getSelectPlanDeleteCollIds().contains(billId)) {
						return true;
					}
				}
			}
			if (cacheDatas.isSelectBillPlan()) {
				// 选择单据计划时从上一层开始判断
				llc--;
			}
			// 从当前层向上逐层判断是否已删除
			if (cacheDatas.isSelectMaterialPlan() || cacheDatas.isSelectBillPlan()) {
				for (int l = llc; l >= 0; l--) {
					Set<Long> bills = cacheDatas.getDeleteBillsByLlc(l, billEntity);
					if (bills != null) {
						if (bills.contains(billId)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * 需求日期后移展开BOM的规则
	 * 
	 * @param ctx
	 * @param parent
	 * @return
	 */
	public static Long getExpendBomTime(IMRPEnvProvider ctx, RowData parent) {
		final String bomExpandSettings = ctx.getCfgValue(EnvCfgItem.BOM_EXPAND_SETTINGS);
		Long bomTime = convert(parent.getValue(DefaultField.RequireField.__START_DATE__.getName()),
				ctx.getPlanDate().getTime());
		
		if ("GET_NOW".equals(bomExpandSettings) && bomTime < ctx.getPlanDate().getTime()) {
			// 用当前时间展开BOM
			bomTime = ctx.getPlanDate().getTime();
		}
		// 加上计划时间偏移
		bomTime += ctx.getPlanTs();
		return bomTime;
	}

	// 移除被设为不可用的供应单以及不在需求期间内的供应
	public static void isUseEnableOrder(IMRPEnvProvider ctx, SupplymentDataTable supplyTbl, List<Integer> supplys, RequireRowData require) {
		Iterator<Integer> it = supplys.iterator();
		// 定义一组单据实体的集合
		List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "pm_om_purorderbill");
		while (it.hasNext()) {
			Integer idx = it.next();
			RowData supplyRow = supplyTbl.fetchRow(idx);
			String entity = convert(supplyRow.get(DefaultField.SupplyField.BILL_ENTITY.getName()), "");
			// 当前供应是生产订单且设置了不可用供应单
			if (supplyBills.contains(entity) && ctx.getCustomParams("is_use_" + entity) != null) {
				it.remove();
			} else if (!DataBalanceUtil.isInPeriod1(require, supplyRow, ctx)) {
				it.remove();
			}
		}
	}

	// idx,根据需求找供应，根据供应找需求
	public static Integer findSupOrReqIndex(IMRPEnvProvider ctx, boolean isRequire, Integer idx) {
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		// 根据需求找供应
		if (isRequire) {
			Object billId = requireTbl.getValue(DefaultField.RequireField.BILLID.getName(), idx);
			Object billEntryId = requireTbl.getValue(DefaultField.RequireField.BILLENTRYID.getName(), idx);
			List<Integer> idList = supplyTbl.getCol(DefaultField.RequireField.BILLID.getName()).get(billId);
			List<Integer> entryIdList = supplyTbl.getCol(DefaultField.RequireField.BILLENTRYID.getName())
					.get(billEntryId);
			idList.retainAll(entryIdList);
			return idList.get(0);
		} else {
			// 根据供应找需求
			Object billId = supplyTbl.getValue(DefaultField.SupplyField.BILLID.getName(), idx);
			Object billEntryId = supplyTbl.getValue(DefaultField.SupplyField.BILLENTRYID.getName(), idx);
			List<Integer> idList = requireTbl.getCol(DefaultField.RequireField.BILLID.getName()).get(billId);
			List<Integer> entryIdList = requireTbl.getCol(DefaultField.RequireField.BILLENTRYID.getName())
					.get(billEntryId);
			idList.retainAll(entryIdList);
			return idList.get(0);
		}
	}
}
