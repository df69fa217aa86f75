/*
 * Drives the promotion policy edit form, keeping the rule entry "entryentity" consistent as rows
 * are added and edited. The header's promotion type drives most of it: its link code, ladder type,
 * promotion object, allowed strategies and per-field settings decide which columns are shown,
 * editable or required, and which strategy values a row may hold. Rule rows are linked by
 * promotion group number, ladder number, row type (main or gift) and product group number. An edit
 * on one row is copied to matching rows by sycPromoteRules, synSamegroupAndNo, changedProStrategy,
 * changedRemarkAndPriority and the time handlers. The inherited triggerChangeEvent flag is shared
 * with propertyChanged: while it is false, the next change event is swallowed and the flag is
 * reset to true.
 */
package kd.occ.ocdpm.formplugin.promtion;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.helper.JXSPageEntryTagHelp;
import kd.occ.ocbase.common.item.ConversionDirection;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.ItemClassUtil;
import kd.occ.ocbase.common.util.ItemNSaleControlUtil;
import kd.occ.ocbase.common.util.QueryUtil;
import kd.occ.ocbase.formplugin.base.OcbaseBillPlugin;
import kd.occ.ocdpm.business.promotion.OcdpmPromotePolicyHelper;
import kd.occ.ocdpm.common.enums.PromoteLadderType;
import kd.occ.ocdpm.common.enums.PromoteLinkEnum;
import kd.occ.ocdpm.common.enums.PromotionRowTypeEnum;

/**
 * 促销政策表单插件
 *
 */
public class PromotionPolicyEditPlugin extends OcbaseBillPlugin implements BeforeF7SelectListener {
	/**
	 * Entity holding the assistant-data entries that this plugin reads and creates for promotion
	 * group numbers and ladder numbers.
	 */
	public static final String ASSISTANTDATA = "bos_assistantdata_detail";
	/**
	 * 商品信息
	 */
	public static final String OCC_ITEMINFO = "ocdbd_iteminfo";
	/**
	 * Entity queried by filterOrderChannel for authorisation rows linking order channels to sale
	 * channels or sale orgs.
	 */
	public static final String OCDBD_CHANNEL_AUTHORIZE = "ocdbd_channel_authorize";
	/**
	 * Entity from which the fixed strategy for gift rows is loaded by id.
	 */
	public static final String OCDPM_PROMOTIONSTRATEGY = "ocdpm_promotionstrategy";
	/**
	 * Material entity queried by changedItem to find the first auxiliary property of the material
	 * linked to an item.
	 */
	public static final String BD_MATERIAL = "bd_material";

	/**
	 * Lookup fields whose F7 opens are routed to beforeF7Select. Each key must name a BasedataEdit
	 * control, because addF7Listeners casts every control to that type.
	 */
	protected static final String[] f7FieldKeys = new String[] { "pggroupno", "item", "itemclass", "material",
			"saleorg", "salechannel", "customer", "customerclass", "orderchannel", "channelclass", "prostrategy",
			"promotetype", "orderchannel", "salechannel", "unit","exceptionitem" };
	/**
	 * Fields that only a chosen strategy unlocks. addnewprorule locks all of them on a new row,
	 * and StrategyControlEnable locks all of them when a row has no strategy.
	 */
	protected static final String[] strategyControlFieds = new String[] { "thisgiftqty", "thisgiftassqty",
			"iscycleaccount", "typeingroup", "thatgiftqty", "thatgiftassqty", "thatgiftexcprice", "isthatcycleaccount",
			"typebetgroup", "discounttate", "totaldiscount", "fixeddisctamount", "isfixeddisctcycle", "pricedisctamt",
			"isperpricecycle", "prounitprice", "ispropricecycle" };
	/**
	 * Rule fields that rulesByPromotionType makes visible again before the promotion type's field
	 * settings hide some of them.
	 */
	protected static final String[] changePromotionFields = new String[] { "buyqty", "buyassqty", "buyamount",
			"buymutiple", "minlimitqty", "minlimitassqty", "minlimitamount", "minbuypiece", "ladderminbase",
			"laddermaxbase", "ladderminqty", "ladderminassqty", "laddermaxqty", "laddermaxassqty", "ladderminamount",
			"laddermaxamount", "ladderno", "unit", "assunit", "auxpty", "procondition", "prostarttime", "proendtime",
			"remark" };
	/**
	 * Entry toolbar operations. They stay disabled after afterCreateNewData and while no promotion
	 * type is chosen, and are enabled once a type is set.
	 */
	protected static final String[] entryops = new String[] { "addproductrow", "addgiftrow", "addladderrow",
			"deletepromoterule", "addorderobject", "deleteorderobject", "addsaleobject", "deletesaleobject",
			"addexcitem", "deleteexcitem" };

	/**
	 * Buy conditions, ladder bounds, minimum limits and main-row strategy values, all locked on
	 * gift rows by rowGiftDoing and afterBindData.
	 */
	protected static final String[] giftUnableFields = new String[] { "minbuypiece", "minlimitamount", "minlimitqty",
			"buyamount", "buymutiple", "buyqty", "laddermaxamount", "laddermaxbase", "laddermaxqty", "ladderminamount",
			"ladderminbase", "ladderminqty", "prostrategy", "thisgiftqty", "iscycleaccount", "discounttate",
			"totaldiscount", "fixeddisctamount", "isfixeddisctcycle", "pricedisctamt", "isperpricecycle",
			"prounitprice", "ispropricecycle" };
	/**
	 * Gift-only fields that rowMainDoing locks on main rows.
	 */
	protected static final String[] mainUnenableFields = new String[] { "typeingroup", "thatgiftqty",
			"thatgiftexcprice" };
	/**
	 * Ladder type codes compared with the promotion type's "laddertype". Only NOLADDER changes
	 * behaviour here: such types get no ladder number, hide the ladder button, and group rows by
	 * promotion group alone.
	 */
	private static final String TOPLADDER = PromoteLadderType.TOPLADDER.getValue();
	private static final String SIMPLELADDER = PromoteLadderType.LADDER.getValue();
	private static final String NOLADDER = PromoteLadderType.NOLADDER.getValue();
	/**
	 * Row type codes stored in the "rowtype" column. They decide which fields a row may edit and
	 * which sibling rows receive its values.
	 */
	private static final String MAIN_ROW = PromotionRowTypeEnum.mainRow.getValue();
	private static final String GIFT_ROW = PromotionRowTypeEnum.giftRow.getValue();
	/**
	 * Link codes compared with the type's "promlink" in filterItem, filterOrderChannel and
	 * filterOrderChannelClass. rulesByPromotionType and afterBindData switch on the literals "A",
	 * "B" and "C" instead.
	 */
	private static final String CHANNELTOCHANNEL = PromoteLinkEnum.CHANNELTOCHANNEL.getValue();
	private static final String SCM = PromoteLinkEnum.SCM.getValue();
	private static final String CHANNELTOSCM = PromoteLinkEnum.CHANNELTOSCM.getValue();
	// 促销策略
	private static final String BPZS_STRATEGY = "CXCL0001";
	private static final String ZDPZS_STRATEGY = "CXCL0002";
	private static final String ZKL_STRATEGY = "CXCL0003";
	private static final String ZDZKE_STRATEGY = "CXCL0004";
	private static final String DJZKE_STRATEGY = "CXCL0005";
	private static final String ZDZKL_STRATEGY = "CXCL0006";
	private static final String CXDJ_STRATEGY = "CXCL0007";
	// 促销对象
	private static final String DP_OBJECT = "CXDX0001";
	private static final String ZDCPZH_OBJECT = "CXDX0002";
	private static final String RYCPZH_OBJECT = "CXDX0003";
	private static final String ZD_OBJECT = "CXDX0004";

	/**
	 * 添加监听
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The ladder button is handled by click. Every key in f7FieldKeys gets this plugin as its
		// before-F7 listener.
		this.addItemClickListeners("advcontoolbarap");
		this.addClickListeners("addladderrow");
		addF7Listeners(f7FieldKeys);
	}

	/**
	 * <p/>
	 * 固定由此处统一捕捉单击事件
	 *
	 * @see BasePlugin#click(EventObject)
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		// The event source is cast to Control so its key can select the handler. Only
		// "addladderrow" is acted on here.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "addladderrow":
			addLadderRows();
			break;
		}
	}

	/**
	 * Copies each selected main row into the next ladder. Rows are rejected when none is selected,
	 * when the ladder-numbered rows among them carry different ladder numbers, or when any of them
	 * is a gift row. Each copy keeps the product, units, times, remark, strategies and group
	 * numbers. Its minimum bounds take the source row's maximums, and its maximums start at zero.
	 * Example: source ladder S2 with laddermaxqty 100 gives a new row in S3 with ladderminqty 100
	 * and laddermaxqty 0.
	 */
	private void addLadderRows() {
		EntryGrid grid = this.getControl("entryentity");
		int[] rows = grid.getSelectRows();
		if (rows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请勾选要复制的主产品行。", "PromotionPolicyEditPlugin_0",
					"occ-ocdpm-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
		String ladderNum = null;
		// Rows without a ladder number are skipped here, so a mix of numbered and unnumbered rows
		// passes this check as long as the numbered rows agree.
		for (int i : rows) {
			DynamicObject ladder = entrys.get(i).getDynamicObject("ladderno");
			if (null != ladder) {
				if (ladderNum == null) {
					ladderNum = ladder.getString("number");
				} else {
					if (!ladderNum.equalsIgnoreCase(ladder.getString("number"))) {
						getView().showTipNotification(ResManager.loadKDString("请勾选同一阶梯的对象行。",
								"PromotionPolicyEditPlugin_1", "occ-ocdpm-formplugin", new Object[0]));
						return;
					}
				}
			}
		}
		// Runs only after the ladder check has passed, so a mixed-ladder selection reports that
		// problem before any gift-row problem.
		for (int i : rows) {
			DynamicObject obj = entrys.get(i);
			if (null != obj && null != obj.get("rowtype")) {
				if (obj.get("rowtype").equals(GIFT_ROW)) {
					getView()
							.showTipNotification(
									ResManager.loadKDString("勾选赠品行不允许新增阶梯行，请勾选主产品行。",
											"PromotionPolicyEditPlugin_2", "occ-ocdpm-formplugin", new Object[0]));
					return;
				}
			}
		}
		// Read once before the loop. The promotion type is assumed to be set, which matches
		// "addladderrow" being one of the entryops that stay disabled without a type.
		DynamicObject promobject = ((DynamicObject) (this.getModel().getValue("promotetype"))).getDynamicObject("promobject");
		for (int seq : rows) {
			// New rows are appended at the end of the entry, so the selected indices in rows still
			// address the source rows while copies are added.
			int newRow = this.createNewEntryRow("entryentity");
			this.setValue("itemclass", entrys.get(seq).get("itemclass"), newRow);
			this.setValue("item", entrys.get(seq).get("item"), newRow);
			this.setValue("materialgroup", entrys.get(seq).get("materialgroup"), newRow);
			this.setValue("material", entrys.get(seq).get("material"), newRow);
			this.setValue("unit", entrys.get(seq).get("unit"), newRow);
			this.setValue("assunit", entrys.get(seq).get("assunit"), newRow);
			this.setValue("auxpty", entrys.get(seq).get("auxpty"), newRow);
			this.setValue("rowtype", entrys.get(seq).get("rowtype"), newRow, false);
			DynamicObject ladderno = (DynamicObject) this.getModel().getValue("ladderno", seq);
			if (null != ladderno) {
				String number = ladderno.getString("number");
				// The ladder number is expected to be "S" followed by digits. For example "S3"
				// gives 3 + 1 = 4, so the lookup is for "S4". If no such entry exists in the
				// group, the copy keeps no ladder number.
				int newladdernum = Integer.parseInt(number.substring(1)) + 1;
				String num = "S" + String.valueOf(newladdernum);
				QFilter fliter = new QFilter("number", "=", num)
						.and(new QFilter("group", "=", 1102835385735729152l));
				DynamicObject newladder = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id", fliter.toArray());
				if (null != newladder) {
					this.setValue("ladderno", DynamicObjectUtils.getPkValue(newladder), newRow, false);
				}
			}
			this.setValue("prostarttime", entrys.get(seq).get("prostarttime"), newRow, false);
			this.setValue("proendtime", entrys.get(seq).get("proendtime"), newRow, false);
			this.setValue("remark", entrys.get(seq).get("remark"), newRow, false);
			this.setValue("procondition", entrys.get(seq).get("procondition"), newRow, false);
			this.setValue("prioritydetail", entrys.get(seq).get("prioritydetail"), newRow, false);
			// Each entry of the multi-select strategy collection holds the referenced strategy at
			// property 1. Its primary key is collected so the ids can be set on the new row.
			DynamicObjectCollection strategies = entrys.get(seq).getDynamicObjectCollection("prostrategy");
			ArrayList<Object> idList = new ArrayList<>(strategies.size());
			for (DynamicObject obj : strategies) {
				idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
			}
			this.setValue("prostrategy", idList.toArray(), newRow, false);
			// Unlocks or clears the strategy-dependent fields for the copied strategies. When only
			// one strategy was copied, the strategy column is locked as well.
			promoteStrategyControl(newRow);
			if (strategies.size() == 1) {
				this.getView().setEnable(false, newRow, new String[] { "prostrategy" });
			}
			
			// The new ladder starts where the source ladder ended: each minimum bound takes the
			// source row's matching maximum.
			this.setValue("ladderminbase", entrys.get(seq).get("laddermaxbase"), newRow, false);
			this.setValue("ladderminqty", entrys.get(seq).get("laddermaxqty"), newRow, false);
			this.setValue("ladderminassqty", entrys.get(seq).get("laddermaxassqty"), newRow, false);
			this.setValue("ladderminamount", entrys.get(seq).get("laddermaxamount"), newRow, false);
			this.setValue("buyqty", entrys.get(seq).get("buyqty"), newRow, false);
			this.setValue("buyassqty", entrys.get(seq).get("buyassqty"), newRow, false);
			this.setValue("buyamount", entrys.get(seq).get("buyamount"), newRow, false);
			this.setValue("pggroupno", entrys.get(seq).get("pggroupno"), newRow, false);
			this.setValue("promotiongroupno", entrys.get(seq).get("promotiongroupno"), newRow, false);
			DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
			// For the ZD object, the product columns stay locked on the copy, as addnewprorule
			// leaves them on main rows.
			if (promotetype != null && ZD_OBJECT
					.equalsIgnoreCase(promotetype.getDynamicObject("promobject").getString("number"))) {
				getView().setEnable(false, newRow,
						new String[] { "item", "itemclass", "material", "materialgroup", "auxpty", "unit", "assunit" });
			}
			// For RYCPZH, DP and ZD objects, the copy's product group is forced to the fixed
			// main-row product group id that addnewprorule also uses, and the column is locked.
			if (promobject != null && (promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT) || DP_OBJECT.equalsIgnoreCase(promobject.getString("number")) || ZD_OBJECT.equalsIgnoreCase(promobject.getString("number")))) {
				this.getModel().setValue("pggroupno", 1102838007251226624l, newRow);
				this.getView().setEnable(false, newRow, new String[] { "pggroupno" });
			}
			// Maximum bounds are zeroed and unlocked together with the minimums so that the user
			// can enter the new ladder's range.
			this.setValue("laddermaxamount", 0, newRow, false);
			this.setValue("laddermaxbase", 0, newRow, false);
			this.setValue("laddermaxqty", 0, newRow, false);
			this.setValue("laddermaxassqty", 0, newRow, false);
			this.getView().setEnable(true, newRow,
					new String[] { "laddermaxamount", "laddermaxbase", "laddermaxqty", "ladderminamount",
							"ladderminbase", "ladderminqty" });
			// The assisting-unit column and assisting-quantity fields follow the copied item, as
			// they do after an item edit.
			DynamicObject item = (DynamicObject) this.getModel().getValue("item", newRow);
			setAssUnitAndAssQtyEnable(item, newRow);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		// The rule-entry operations have already appended their row when this runs, so each
		// initialiser works on the last row of its entry.
		String opkey = afterDoOperationEventArgs.getOperateKey();
		switch (opkey) {
		case "newentrydx":
			addnewprorule(MAIN_ROW);
			break;
		case "newentryzp":
			addnewprorule(GIFT_ROW);
			break;
		case "newentry":
			addNewXSZT();
			break;
		case "deleteentry":
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the sale org of the salescopeentry row that "newentry" just appended, which is taken
	 * to be the last row.
	 */
	private void addNewXSZT() {
		DynamicObjectCollection objc = getModel().getEntryEntity("salescopeentry");
		int row = objc.size();
		setValue("saleorg", null, row - 1, false);
	}

	/**
	 * Initialises the last rule row after "newentrydx" (main) or "newentryzp" (gift). It first
	 * applies promotion type defaults and gift-row locks. The first row in the entry gets fixed
	 * starting numbers. A later row inherits its grouping from the row before it and its strategy
	 * values from a sibling in the same promotion group and ladder. Finally, ZD main rows have
	 * their product columns cleared and locked.
	 */
	private void addnewprorule(String rowtype) {
		DynamicObjectCollection objc = getModel().getEntryEntity("entryentity");
		int row = objc.size();
		if (rowtype == null)
			return;
		int seq = row - 1;
		// Every strategy-dependent field starts locked. promoteStrategyControl later unlocks the
		// fields that the chosen strategies allow.
		getView().setEnable(false, seq, strategyControlFieds);
		setValue("rowtype", rowtype, seq, false);
		getView().setEnable(false, seq, new String[] { "rowtype" });
		DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
		Object laddertype = null;
		if (null != promotetype) {
			laddertype = promotetype.get("laddertype");
			getModel().setValue("procondition", promotetype.get("promrequire"), seq);
			DynamicObjectCollection pros = promotetype.getDynamicObjectCollection("promstrategy");
			// A type that offers exactly one strategy fills it in and locks the column, so the
			// user cannot pick anything else.
			if (null != pros && pros.size() == 1) {
				setValue("prostrategy", pros, seq);
				getView().setEnable(false, seq, new String[] { "prostrategy" });
			}
			// A gift row replaces any type strategy with the strategy loaded by fixed id. It locks
			// the buy, minimum and ladder fields and opens the gift-side fields.
			if (rowtype.equals(GIFT_ROW)) {
				DynamicObject strategy = BusinessDataServiceHelper.loadSingle(1082562329498918912l,
						OCDPM_PROMOTIONSTRATEGY);
				if (null != strategy) {
					DynamicObjectCollection dc = new DynamicObjectCollection();
					dc.add(strategy);
					setValue("prostrategy", dc, seq);
					getView().setEnable(false, seq, new String[] { "prostrategy" });
				}
				// Gift rows carry no promotion condition, so the value copied from the type a few
				// lines above is cleared.
				setValue("procondition", null, seq);
				getView().setEnable(false, seq,
						new String[] { "buyqty", "buyassqty", "buyamount", "buymutiple", "minlimitqty",
								"minlimitassqty", "minlimitamount", "minbuypiece", "ladderminbase", "laddermaxbase",
								"ladderminqty", "ladderminassqty", "laddermaxqty", "laddermaxassqty", "ladderminamount",
								"laddermaxamount" });
				getView().setEnable(true, seq, new String[] { "typeingroup", "thatgiftqty", "thatgiftassqty",
						"thatgiftexcprice", "isthatcycleaccount", "typebetgroup" });
			}
			DynamicObject promobject = promotetype.getDynamicObject("promobject");
			// DP and ZD main rows have their product group cleared here and locked. On the first
			// row, the product group is set again further below.
			if (promobject != null && MAIN_ROW.equalsIgnoreCase(rowtype) && (promobject.getString("number").equalsIgnoreCase(DP_OBJECT) || promobject.getString("number").equalsIgnoreCase(ZD_OBJECT))) {
				this.getModel().setValue("pggroupno", null, seq);
				this.getView().setEnable(false, seq, new String[] { "pggroupno" });
			}
			// RYCPZH main rows all share the fixed main-row product group id and cannot change it.
			if (promobject != null && MAIN_ROW.equalsIgnoreCase(rowtype) && (promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT))) {
				this.getModel().setValue("pggroupno", 1102838007251226624l, seq);
				this.getView().setEnable(false, seq, new String[] { "pggroupno" });
			}
			if (MAIN_ROW.equalsIgnoreCase(rowtype) && promotetype.getDynamicObject("promobject").getString("number")
					.equalsIgnoreCase(ZD_OBJECT)) {
				getView().setEnable(false, seq,
						new String[] { "item", "itemclass", "material", "materialgroup", "auxpty", "unit", "assunit" });
			}
		}
		// The first rule row gets the promotion group numbered "01" and, unless the type has no
		// ladders, the ladder numbered "S1". It also gets the row type's default product group and
		// a fixed priority id.
		if (row == 1) {
			QFilter fliter1 = new QFilter("number", "=", "01")
					.and(new QFilter("group", "=", 1102834530668138496l));
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id,number", fliter1.toArray());
			if (null != obj)
				this.getModel().setValue("promotiongroupno", obj.get("id"), seq);
			if (null != laddertype) {
				// Ladder numbers come from this group. "S1" is the first ladder, and addLadderRows
				// derives the following ones by incrementing the number.
				QFilter fliter2 = new QFilter("number", "=", "S1")
						.and(new QFilter("group", "=", 1102835385735729152l));
				DynamicObject ladderno = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id,number",
						fliter2.toArray());
				if (null != ladderno) {
					if (!laddertype.equals(NOLADDER))
						this.getModel().setValue("ladderno", ladderno.get("id"), seq);
				}
			}
			// Main and gift rows start with different fixed product group ids, which keeps them
			// within filterGroup's "P%" and "G%" lookup ranges.
			if (null != rowtype) {
				if (MAIN_ROW.equalsIgnoreCase(rowtype))
					this.setValue("pggroupno", 1102838007251226624l, seq);
				else if (rowtype.equals(GIFT_ROW))
					this.setValue("pggroupno", 1102838563977973760l, seq);
			}
			this.setValue("prioritydetail", 1124411620756570112l, seq);
		} else if (row > 1) {
			DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
			DynamicObject lastRow = rules.get(seq - 1);
			String lastrowtype = (String) this.getValue("rowtype", seq - 1);
			// The product group follows the previous row when the row type is the same. When the
			// type switches, the product group resets to the new type's fixed default. Example: a
			// gift row added after a main row gets the fixed gift group id.
			if (null != rowtype && null != lastrowtype) {
				if (rowtype.equals(lastrowtype))
					this.getModel().setValue("pggroupno", this.getModel().getValue("pggroupno", seq - 1),
							seq);
				else if (MAIN_ROW.equalsIgnoreCase(rowtype) && GIFT_ROW.equalsIgnoreCase(lastrowtype))
					this.getModel().setValue("pggroupno", 1102838007251226624l, seq);
				else if (GIFT_ROW.equalsIgnoreCase(rowtype) && MAIN_ROW.equalsIgnoreCase(lastrowtype))
					this.getModel().setValue("pggroupno", 1102838563977973760l, seq);
			}
			DynamicObject promoteNo = lastRow.getDynamicObject("promotiongroupno");
			DynamicObject ladderNo = lastRow.getDynamicObject("ladderno");
			Object prostarttime = lastRow.get("prostarttime");
			Object proendtime = lastRow.get("proendtime");
			Object remark = lastRow.get("remark");
			Object isthatcycleaccount = lastRow.get("isthatcycleaccount");
			Object typebetgroup = lastRow.get("typebetgroup");
			Object prioritydetail = lastRow.get("prioritydetail");
			this.setValue("ladderno", ladderNo, seq, false);
			this.setValue("promotiongroupno", promoteNo, seq, false);
			this.setValue("remark", remark, seq, false);
			this.setValue("isthatcycleaccount", isthatcycleaccount, seq, false);
			this.setValue("typebetgroup", typebetgroup, seq, false);
			this.setValue("prioritydetail", prioritydetail, seq, false);
			this.setValue("prostarttime", prostarttime, seq, false);
			this.setValue("proendtime", proendtime, seq, false);
			this.setValue("remark", remark, seq, false);
			// Looks for main rows in the same promotion group and ladder. The first one other than
			// the new row supplies the buy conditions, ladder bounds, minimum limits, cycle flags
			// and strategies, so every main row of a ladder starts with the same rule.
			List<DynamicObject> mainList = rules.stream()
					.filter(a -> a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
							&& DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))==DynamicObjectUtils
									.getPkValue(promoteNo)
						&& DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))==DynamicObjectUtils
									.getPkValue(ladderNo))
					.collect(Collectors.toList());
			DynamicObject mainRow = null;
			for (DynamicObject obj : mainList) {
				// Row "seq" is 1-based while indices are 0-based, so seq - 1 is compared with the
				// new row's index to skip the row itself.
				if (seq != obj.getInt("seq") - 1) {
					mainRow = obj;
					break;
				}
			}
			if (MAIN_ROW.equalsIgnoreCase(rowtype) && mainRow != null) {
				setValue("iscycleaccount", mainRow.get("iscycleaccount"), seq, false);
				setValue("discounttate", mainRow.get("discounttate"), seq, false);
				setValue("totaldiscount", mainRow.get("totaldiscount"), seq, false);
				setValue("isfixeddisctcycle", mainRow.get("isfixeddisctcycle"), seq, false);
				setValue("isperpricecycle", mainRow.get("isperpricecycle"), seq, false);
				setValue("ispropricecycle", mainRow.get("ispropricecycle"), seq, false);
				setValue("buyqty", mainRow.get("buyqty"), seq, false);
				setValue("buyassqty", mainRow.get("buyassqty"), seq, false);
				setValue("buyamount", mainRow.get("buyamount"), seq, false);
				setValue("buymutiple", mainRow.get("buymutiple"), seq, false);
				setValue("laddermaxamount", mainRow.get("laddermaxamount"), seq, false);
				setValue("ladderminamount", mainRow.get("ladderminamount"), seq, false);
				setValue("laddermaxqty", mainRow.get("laddermaxqty"), seq, false);
				setValue("laddermaxassqty", mainRow.get("laddermaxassqty"), seq, false);
				setValue("ladderminqty", mainRow.get("ladderminqty"), seq, false);
				setValue("ladderminassqty", mainRow.get("ladderminassqty"), seq, false);
				setValue("laddermaxbase", mainRow.get("laddermaxbase"), seq, false);
				setValue("ladderminbase", mainRow.get("ladderminbase"), seq, false);
				setValue("minbuypiece", mainRow.get("minbuypiece"), seq, false);
				setValue("minlimitamount", mainRow.get("minlimitamount"), seq, false);
				setValue("minlimitqty", mainRow.get("minlimitqty"), seq, false);
				DynamicObjectCollection strategies = mainRow.getDynamicObjectCollection("prostrategy");
				ArrayList<Object> idList = new ArrayList<>(strategies.size());
				for (DynamicObject obj : strategies) {
					idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
				}
				this.setValue("prostrategy", idList.toArray(), seq, false);
				promoteStrategyControl(seq);
			}
			// Gift rows of the same promotion group and ladder are searched the same way. A new
			// gift row copies the in-group type, cycle flag and between-group type of the first
			// such row other than itself.
			List<DynamicObject> giftList = rules.stream()
					.filter(a -> a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
							&& DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno"))==DynamicObjectUtils.getPkValue(promoteNo)
						&& DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno"))==DynamicObjectUtils.getPkValue(ladderNo))
					.collect(Collectors.toList());
			DynamicObject giftRow = null;
			for (DynamicObject obj : giftList) {
				if (seq != obj.getInt("seq") - 1) {
					giftRow = obj;
					break;
				}
			}
			if (rowtype.equalsIgnoreCase(GIFT_ROW) && giftRow != null) {
				setValue("typeingroup", giftRow.get("typeingroup"), seq, false);
				setValue("isthatcycleaccount", giftRow.get("isthatcycleaccount"), seq, false);
				setValue("typebetgroup", giftRow.get("typebetgroup"), seq, false);
				// Gift quantities are copied only when the in-group type is the fixed id that
				// sycPromoteRules also checks before syncing thatgiftqty.
				if (1102930620486668288l == DynamicObjectUtils.getPkValue(giftRow.getDynamicObject("typeingroup"))) {
					setValue("thatgiftqty", giftRow.get("thatgiftqty"), seq, false);
					setValue("thatgiftassqty", giftRow.get("thatgiftassqty"), seq, false);
				}

			}
		}
		// Gift rows cannot set a class, group, remark or times, because those follow the main rows
		// of their promotion group.
		if (null != rowtype && rowtype.equalsIgnoreCase(GIFT_ROW)) {
			getView().setEnable(false, seq, new String[] { "itemclass", "materialgroup" });
			getView().setEnable(false, seq,
					new String[] { "remark", "prostarttime", "proendtime"});
		}
		// For the ZD object, main rows carry no product at all: every product column is cleared
		// and locked.
		if (null != rowtype && rowtype.equalsIgnoreCase(MAIN_ROW) && null != promotetype) {
			DynamicObject promobject = promotetype.getDynamicObject("promobject");
			if (null != promobject && promobject.getString("number").equalsIgnoreCase(ZD_OBJECT)) {
				getModel().setValue("material", null, seq);
				getModel().setValue("item", null, seq);
				getModel().setValue("itemclass", null, seq);
				getModel().setValue("materialgroup", null, seq);
				getModel().setValue("unit", null, seq);
				getModel().setValue("assunit", null, seq);
				getModel().setValue("auxpty", null, seq);
				getView().setEnable(false, seq,
						new String[] { "material", "item", "itemclass", "materialgroup", "unit", "auxpty" });
			}
		}

	}

	/**
	 * 属性值发生变化时的处理
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A false flag swallows exactly one change event and re-arms the flag. Code that sets the
		// flag to false before writing a value therefore keeps this method from reacting to that
		// write.
		if (!this.triggerChangeEvent) {
			this.triggerChangeEvent = true;
			return;
		}
		final String cname = e.getProperty().getName();
		final ChangeData[] data = e.getChangeSet();
		// Header fields also report a row index here. Their handlers ignore it and work on header
		// values only.
		final int index = data[0].getRowIndex();
		switch (cname) {
		case "promotetype":
			changedpromotetype();
			break;
		case "effectivedate":
			checkBodyTime("effectivedate");
			break;
		case "expirationdate":
			checkBodyTime("expirationdate");
			break;
		case "promotiongroupno":
			Changedpromotiongroupno(index);
			break;
		case "ladderno":
			changedladderno(index);
			break;
		case "prostrategy":
			changedProStrategy(index);
			sycPromoteRules(index);
			break;
		case "pggroupno":
			changedPggroupno(index);
			break;
		case "rowtype":
			changeRowType(index);
			break;
		case "item":
			changedItem(index);
			break;
		case "material":
			changedMaterials(index);
			break;
		case "remark":
		case "prioritydetail":
			changedRemarkAndPriority(index);
			break;
		case "prostarttime":
			changedProStartTime(index, ResManager.loadKDString("促销组","PromotionPolicyEditPlugin_3", "occ-ocdpm-formplugin", new Object[0]));
			break;
		case "proendtime":
			changedProEndTime(index, ResManager.loadKDString("促销组","PromotionPolicyEditPlugin_3", "occ-ocdpm-formplugin", new Object[0]));
			break;
		case "starttime":
			changedProStartTime(index, ResManager.loadKDString("销售主体","PromotionPolicyEditPlugin_4", "occ-ocdpm-formplugin", new Object[0]));
			break;
		case "endtime":
			changedProEndTime(index, ResManager.loadKDString("销售主体","PromotionPolicyEditPlugin_4", "occ-ocdpm-formplugin", new Object[0]));
			break;
		case "itemclass":
			changedItemclass(index);
			break;
		case "materialgroup":
			changedMaterialGroup(index);
			break;
		// Scope entry fields return without touching the flag and without any further handling.
		case "customer":
		case "customerclass":
		case "salechannel":
		case "saleorg":
			return;
		// The cycle flags and minimum-limit fields share one path. A quantity edit first converts
		// to its partner quantity; the cname checks keep the conversions from running for cases
		// reached by fall-through. Then every case here runs the minimum-limit check, row sync,
		// row-type locks and strategy enablement.
		case "iscycleaccount":
		case "isthatcycleaccount":
		case "isfixeddisctcycle":
		case "isperpricecycle":
		case "ispropricecycle":
		case "minlimitqty":
			if (cname.equals("minlimitqty"))
				changedQtyOrAssQty("minlimitqty", "minlimitassqty", index);
		case "minlimitassqty":
			if (cname.equals("minlimitassqty"))
				changedQtyOrAssQty("minlimitassqty", "minlimitqty", index);
		case "minlimitamount":
		case "minbuypiece":
			checkedCycleCalcu(index);
			sycPromoteRules(index);
			rowGiftDoing(index);
			rowMainDoing(index);
			StrategyControlEnable(index);
			break;
		// "buyqty" opens its chain, so it needs no cname guard. Its conversion to buyassqty runs
		// only when buyqty itself changed.
		case "buyqty":
			changedQtyOrAssQty("buyqty", "buyassqty", index);
		case "buyassqty":
			if (cname.equals("buyassqty"))
				changedQtyOrAssQty("buyassqty", "buyqty", index);
		case "buyamount":
		case "buymutiple":
			checkedCycleCalcu(index);
			sycPromoteRules(index);
			rowGiftDoing(index);
			rowMainDoing(index);
			StrategyControlEnable(index);
			break;
		case "exceptionitem":
			changeExcItem(index);
			break;
		case "exceptionmaterial":
			changeExcMaterial(index);
			break;
		// Ladder bounds convert their quantity partner in the same way. They then run
		// synSamegroupAndNo, which checks min against max and shares the bounds across the ladder,
		// instead of the minimum-limit check.
		case "ladderminbase":
		case "laddermaxbase":
		case "ladderminqty":
			if (cname.equals("ladderminqty"))
				changedQtyOrAssQty("ladderminqty", "ladderminassqty", index);
		case "ladderminassqty":
			if (cname.equals("ladderminassqty"))
				changedQtyOrAssQty("ladderminassqty", "ladderminqty", index);
		case "laddermaxqty":
			if (cname.equals("laddermaxqty"))
				changedQtyOrAssQty("laddermaxqty", "laddermaxassqty", index);
		case "laddermaxassqty":
			if (cname.equals("laddermaxassqty"))
				changedQtyOrAssQty("laddermaxassqty", "laddermaxqty", index);
		case "ladderminamount":
		case "laddermaxamount":
			synSamegroupAndNo(index);
			rowGiftDoing(index);
			rowMainDoing(index);
			StrategyControlEnable(index);
			break;
		// Gift quantities and strategy values only convert their partner quantity, sync sibling
		// rows and refresh row locks.
		case "thisgiftqty":
			if (cname.equals("thisgiftqty"))
				changedQtyOrAssQty("thisgiftqty", "thisgiftassqty", index);
		case "thisgiftassqty":
			if (cname.equals("thisgiftassqty"))
				changedQtyOrAssQty("thisgiftassqty", "thisgiftqty", index);
		case "typeingroup":
		case "thatgiftqty":
			if (cname.equals("thatgiftqty"))
				changedQtyOrAssQty("thatgiftqty", "thatgiftassqty", index);
		case "thatgiftassqty":
			if (cname.equals("thatgiftassqty"))
				changedQtyOrAssQty("thatgiftassqty", "thatgiftqty", index);
		case "thatgiftexcprice":
		case "typebetgroup":
		case "discounttate":
		case "fixeddisctamount":
		case "totaldiscount":
		case "pricedisctamt":
		case "prounitprice":
			sycPromoteRules(index);
			rowGiftDoing(index);
			rowMainDoing(index);
			StrategyControlEnable(index);
			break;
		// Fields without a handler re-arm the flag and do nothing else.
		default:
			this.triggerChangeEvent = true;
			return;
		}
	}

	/**
	 * Converts the edited quantity into its partner quantity between the row's unit and the item's
	 * assisting unit. The item's "conversionfor" sets the direction. FOR_EACH converts both ways,
	 * FOR_ASSISTUNIT only converts unit quantities to assisting ones, and FOR_MWASUREUNIT only
	 * converts assisting quantities back. Example: editing buyassqty on a FOR_ASSISTUNIT item
	 * matches no branch, so buyqty is left unchanged.
	 */
	private void changedQtyOrAssQty(String srcProperty, String destProperty, int index) {
		final DynamicObject rowinfo = this.getModel().getEntryRowEntity("entryentity", index);
		final DynamicObject item = rowinfo.getDynamicObject("item");
		final DynamicObject material = item != null ? item.getDynamicObject("material") : null;
		final DynamicObject unit = rowinfo.getDynamicObject("unit");
		// Without an item or a unit there is nothing to convert between, so the partner field is
		// left alone.
		if (item == null || unit == null)
			return;

		// An item without a material passes 0 as the material id to the conversion helper.
		final long materialId = material == null ? 0L : material.getLong("id");
		final long assisUnitId = item.getLong("assistunit_id");
		final long unitId = unit.getLong("id");
		// An item without an assisting unit, or a unit without an id, stops here. Both ids are
		// needed for the conversion.
		if (assisUnitId == 0L || unitId == 0L)
			return;

		String conversionfor = ConversionDirection.FOR_ASSISTUNIT.getConversionFor();
		// Past the guard above the item is always set, so the item's own direction replaces the
		// default.
		if (item != null)
			conversionfor = item.getString("conversionfor");

		// 数量字段
		List<String> unitQtyprops = Stream.of("buyqty", "minlimitqty", "thisgiftqty", "thatgiftqty", "ladderminqty",
				"laddermaxqty").collect(Collectors.toList());

		// True when the source is a unit quantity, for example buyqty, whose partner is the
		// assisting quantity, for example buyassqty.
		boolean isForAssistUnit = unitQtyprops.contains(srcProperty);

		// Minus one marks "no conversion chosen". A conversion that genuinely returned -1 would
		// also be left unwritten.
		BigDecimal destQty = BigDecimal.ONE.negate();
		BigDecimal srcQty = rowinfo.getBigDecimal(srcProperty);
		if (ConversionDirection.FOR_EACH.getConversionFor().equals(conversionfor)) {
			if (isForAssistUnit)
				destQty = UnitConvertHelper.calculateDestQty(srcQty, materialId, unitId, assisUnitId);
			else
				destQty = UnitConvertHelper.calculateDestQty(srcQty, materialId, assisUnitId, unitId);
		} else if (ConversionDirection.FOR_ASSISTUNIT.getConversionFor().equals(conversionfor) && isForAssistUnit) {
			destQty = UnitConvertHelper.calculateDestQty(srcQty, materialId, unitId, assisUnitId);
		} else if (ConversionDirection.FOR_MWASUREUNIT.getConversionFor().equals(conversionfor) && !isForAssistUnit) {
			destQty = UnitConvertHelper.calculateDestQty(srcQty, materialId, assisUnitId, unitId);
		}

		if (destQty.compareTo(BigDecimal.ONE.negate()) != 0)
			this.setValue(destProperty, destQty, index, false);
	}

	/**
	 * Locks the gift-only fields on main rows. Empty and gift row types are left untouched.
	 */
	private void rowMainDoing(int index) {
		String rowtype = (String) getModel().getValue("rowtype", index);
		if (rowtype.isEmpty() || rowtype.equalsIgnoreCase(GIFT_ROW)) {
			return;
		}
		getView().setEnable(false, index, mainUnenableFields);
	}

	/**
	 * Locks the main-row conditions and strategy values on gift rows. Empty and main row types are
	 * left untouched.
	 */
	private void rowGiftDoing(int index) {
		String rowtype = (String) getModel().getValue("rowtype", index);
		if (rowtype.isEmpty() || rowtype.equalsIgnoreCase(MAIN_ROW)) {
			return;
		}
		getView().setEnable(false, index, giftUnableFields);
	}

	/**
	 * A new ladder number invalidates the row's buy conditions, ladder bounds and strategy values,
	 * so they are cleared. This happens only when both the promotion group and the ladder are set.
	 * Main rows lose their strategies only if the type offers more than one, because a single
	 * strategy stays fixed.
	 */
	private void changedladderno(int index) {
		DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
		DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
		if (promotionNo == null || ladderNo == null) {
			return;
		}
		this.setValue("buyqty", null, index);
		this.setValue("buyamount", null, index);
		this.setValue("buymutiple", null, index);
		this.setValue("ladderminqty", null, index);
		this.setValue("laddermaxqty", null, index);
		this.setValue("ladderminbase", null, index);
		this.setValue("laddermaxbase", null, index);
		this.setValue("ladderminamount", null, index);
		this.setValue("laddermaxamount", null, index);
		String rowType = (String) getModel().getValue("rowtype", index);
		// Reads the header promotion type without a null check. It is set whenever rule rows
		// exist, since changing it clears the entry.
		DynamicObjectCollection dc = ((DynamicObject) getModel().getValue("promotetype"))
				.getDynamicObjectCollection("promstrategy");
		if (dc.size() > 1 && MAIN_ROW.equalsIgnoreCase(rowType))
			this.setValue("prostrategy", null, index);
		this.setValue("thisgiftqty", null, index);
		this.setValue("typeingroup", null, index);
		this.setValue("thatgiftqty", null, index);
		this.setValue("thatgiftexcprice", null, index);
		this.setValue("typebetgroup", null, index);
		this.setValue("discounttate", null, index);
		this.setValue("totaldiscount", null, index);
		this.setValue("fixeddisctamount", null, index);
		this.setValue("pricedisctamt", null, index);
		this.setValue("prounitprice", null, index);

	}

	/**
	 * Choosing another promotion group resets everything that is shared within a group. That
	 * covers priority, conditions, minimum limits, ladder bounds, strategy values, cycle flags,
	 * times and remark, so the row can take on its new group's values.
	 */
	private void Changedpromotiongroupno(int index) {
		DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
		if (promotionNo == null) {
			return;
		}
		this.setValue("prioritydetail", null, index);
		this.setValue("buyqty", null, index);
		this.setValue("buyamount", null, index);
		this.setValue("buymutiple", null, index);
		this.setValue("minlimitqty", null, index);
		this.setValue("minlimitamount", null, index);
		this.setValue("minbuypiece", null, index);
		this.setValue("ladderminqty", null, index);
		this.setValue("laddermaxqty", null, index);
		this.setValue("ladderminbase", null, index);
		this.setValue("laddermaxbase", null, index);
		this.setValue("ladderminamount", null, index);
		this.setValue("laddermaxamount", null, index);
		String rowType = (String) getModel().getValue("rowtype", index);
		DynamicObjectCollection dc = ((DynamicObject) getModel().getValue("promotetype"))
				.getDynamicObjectCollection("promstrategy");
		if (dc.size() > 1 && MAIN_ROW.equalsIgnoreCase(rowType))
			this.setValue("prostrategy", null, index);
		this.setValue("thisgiftqty", null, index);
		this.setValue("typeingroup", null, index);
		this.setValue("thatgiftqty", null, index);
		this.setValue("thatgiftexcprice", null, index);
		this.setValue("typebetgroup", null, index);
		this.setValue("isthatcycleaccount", null, index);
		this.setValue("discounttate", null, index);
		this.setValue("totaldiscount", null, index);
		this.setValue("fixeddisctamount", null, index);
		this.setValue("isfixeddisctcycle", null, index);
		this.setValue("pricedisctamt", null, index);
		this.setValue("isperpricecycle", null, index);
		this.setValue("prounitprice", null, index);
		this.setValue("ispropricecycle", null, index);
		this.setValue("prostarttime", null, index);
		this.setValue("proendtime", null, index);
		this.setValue("remark", null, index);

	}

	/**
	 * Copies the edited row's rule values to sibling rows. Siblings share the promotion group and,
	 * for laddered types, also the ladder number. Buy quantity, buy amount and fixed discount go
	 * only to siblings in the same product group. Example: two main rows P1 and one main row P2 in
	 * one group; editing buyqty on a P1 row updates the other P1 row only, while discounttate
	 * reaches all three rows.
	 */
	private void sycPromoteRules(int index) {
		DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
		String rowtype = (String) this.getModel().getValue("rowtype", index);
		if (promotionNo == null || rowtype == null) {
			return;
		}
		DynamicObject promoteType = (DynamicObject) this.getModel().getValue("promotetype");
		if (promoteType == null) {
			return;
		}
		String promoteLink = promoteType.getString("promlink");
		String ladderType = promoteType.getString("laddertype");
		DynamicObject promoteObject = promoteType.getDynamicObject("promobject");
		DynamicObjectCollection promoteStrategies = promoteType.getDynamicObjectCollection("promstrategy");

		// A promotion type missing its link, ladder type, object or strategy list skips syncing
		// entirely.
		if (promoteLink == null || ladderType == null || promoteObject == null || promoteStrategies == null) {
			return;
		}
		DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
		DynamicObject pggroupno = (DynamicObject) this.getModel().getValue("pggroupno", index);
		Object priority = this.getModel().getValue("prioritydetail", index);

		Object buyqty = this.getModel().getValue("buyqty", index);
		Object buyamount = this.getModel().getValue("buyamount", index);
		Object buymutiple = this.getModel().getValue("buymutiple", index);
		Object minbuypiece = this.getModel().getValue("minbuypiece", index);
		Object minlimitamount = this.getModel().getValue("minlimitamount", index);
		Object minlimitqty = this.getModel().getValue("minlimitqty", index);
		Object iscycleaccount = this.getModel().getValue("iscycleaccount", index);
		DynamicObject typeingroup = (DynamicObject) this.getModel().getValue("typeingroup", index);
		Object thatgiftqty = this.getModel().getValue("thatgiftqty", index);
		Object isthatcycleaccount = this.getModel().getValue("isthatcycleaccount", index);
		Object typebetgroup = this.getModel().getValue("typebetgroup", index);
		Object discounttate = this.getModel().getValue("discounttate", index);
		Object totaldiscount = this.getModel().getValue("totaldiscount", index);
		Object fixeddisctamount = this.getModel().getValue("fixeddisctamount", index);
		Object isfixeddisctcycle = this.getModel().getValue("isfixeddisctcycle", index);
		Object isperpricecycle = this.getModel().getValue("isperpricecycle", index);
		Object ispropricecycle = this.getModel().getValue("ispropricecycle", index);
		// Without ladders, main siblings also share minimum limits and all cycle flags. Every row
		// of the group then shares the between-group cycle flag, the between-group type and the
		// priority.
		if (ladderType.equalsIgnoreCase(NOLADDER)) {
			List<DynamicObject> mainList = rules.stream()
					.filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
							&&DynamicObjectUtils.getPkValue(promotionNo)==DynamicObjectUtils
									.getPkValue(a.getDynamicObject("promotiongroupno")))
					.collect(Collectors.toList());
			List<DynamicObject> giftList = rules.stream()
					.filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
							&& DynamicObjectUtils.getPkValue(promotionNo)==DynamicObjectUtils
									.getPkValue(a.getDynamicObject("promotiongroupno")))
					.collect(Collectors.toList());
			if (rowtype.equalsIgnoreCase(MAIN_ROW)) {
				for (DynamicObject obj : mainList) {
					int seq = obj.getInt("seq") - 1;
					if (seq == index) {
						continue;
					}
					// Primary keys are compared, so two rows that both lack a product group also
					// count as matching.
					if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils
							.getPkValue(obj.getDynamicObject("pggroupno"))) {
						this.setValue("buyqty", buyqty, seq);
						this.setValue("buyamount", buyamount, seq);
						this.setValue("fixeddisctamount", fixeddisctamount, seq);
					}
					this.setValue("buymutiple", buymutiple, seq);
					this.setValue("minbuypiece", minbuypiece, seq);
					this.setValue("minlimitamount", minlimitamount, seq);
					this.setValue("minlimitqty", minlimitqty, seq);
					this.setValue("iscycleaccount", iscycleaccount, seq);
					this.setValue("discounttate", discounttate, seq);
					this.setValue("totaldiscount", totaldiscount, seq);
					this.setValue("isfixeddisctcycle", isfixeddisctcycle, seq);
					this.setValue("isperpricecycle", isperpricecycle, seq);
					this.setValue("ispropricecycle", ispropricecycle, seq);
				}
			}
			if (rowtype.equalsIgnoreCase(GIFT_ROW)) {
				for (DynamicObject obj : giftList) {
					int seq = obj.getInt("seq") - 1;
					if (seq == index) {
						continue;
					}
					if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils
							.getPkValue(obj.getDynamicObject("pggroupno"))) {
						this.setValue("typeingroup", typeingroup, seq);
						// Gift quantity follows only under the fixed in-group type id. Under other
						// types, each gift row keeps its own quantity.
						if (1102930620486668288l == DynamicObjectUtils.getPkValue(typeingroup))
							this.setValue("thatgiftqty", thatgiftqty, seq);
					}
				}
			}
			List<DynamicObject> sameGroupList = rules.stream()
					.filter(a -> DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils
							.getPkValue(a.getDynamicObject("promotiongroupno")))
					.collect(Collectors.toList());
			for (DynamicObject obj : sameGroupList) {
				int seq = obj.getInt("seq") - 1;
				if (seq == index) {
					continue;
				}
				this.setValue("isthatcycleaccount", isthatcycleaccount, seq);
				this.setValue("typebetgroup", typebetgroup, seq, false);
				this.setValue("prioritydetail", priority, seq);
			}
		}
		// With ladders, only buy conditions, fixed discount, multiple and discount rates are
		// synced across main rows of the ladder. Minimum limits and cycle flags stay per row.
		if (!ladderType.equalsIgnoreCase(NOLADDER)) {
			DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
			List<DynamicObject> mainList = rules.stream()
					.filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW)
							&& DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils
									.getPkValue(a.getDynamicObject("promotiongroupno"))
							&& DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils
									.getPkValue(a.getDynamicObject("ladderno")))
					.collect(Collectors.toList());
			List<DynamicObject> giftList = rules.stream()
					.filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(GIFT_ROW)
							&& DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils
									.getPkValue(a.getDynamicObject("promotiongroupno"))
							&& DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils
									.getPkValue(a.getDynamicObject("ladderno")))
					.collect(Collectors.toList());
			if (rowtype.equalsIgnoreCase(MAIN_ROW)) {
				for (DynamicObject obj : mainList) {
					int seq = obj.getInt("seq") - 1;
					if (seq == index) {
						continue;
					}
					if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils
							.getPkValue(obj.getDynamicObject("pggroupno"))) {
						this.setValue("buyqty", buyqty, seq);
						this.setValue("buyamount", buyamount, seq);
						this.setValue("fixeddisctamount", fixeddisctamount, seq);
					}
					this.setValue("buymutiple", buymutiple, seq);
					this.setValue("discounttate", discounttate, seq);
					this.setValue("totaldiscount", totaldiscount, seq);
				}
			}
			if (rowtype.equalsIgnoreCase(GIFT_ROW)) {
				for (DynamicObject obj : giftList) {
					int seq = obj.getInt("seq") - 1;
					if (seq == index) {
						continue;
					}
					if (DynamicObjectUtils.getPkValue(pggroupno) == DynamicObjectUtils
							.getPkValue(obj.getDynamicObject("pggroupno"))) {
						this.setValue("typeingroup", typeingroup, seq);
						if (1102930620486668288l == DynamicObjectUtils.getPkValue(typeingroup))
							this.setValue("thatgiftqty", thatgiftqty, seq);
					}
				}
			}
			// In laddered types, only the between-group type is shared across all rows of the same
			// group and ladder.
			List<DynamicObject> sameGroupList = rules.stream()
					.filter(a -> DynamicObjectUtils.getPkValue(promotionNo) == DynamicObjectUtils
							.getPkValue(a.getDynamicObject("promotiongroupno"))
							&& DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils
									.getPkValue(a.getDynamicObject("ladderno")))
					.collect(Collectors.toList());
			for (DynamicObject obj : sameGroupList) {
				int seq = obj.getInt("seq") - 1;
				if (seq == index) {
					continue;
				}
				this.setValue("typebetgroup", typebetgroup, seq, false);
			}
		}
	}

	/**
	 * Remark and priority are kept equal on every row whose promotion group has the same number as
	 * this row's group.
	 */
	private void changedRemarkAndPriority(int index) {
		DynamicObject pgno = (DynamicObject) getValue("promotiongroupno", index);
		if (pgno == null)
			return;
		Object remark = this.getModel().getValue("remark", index);
		Object priority = this.getModel().getValue("prioritydetail", index);
		DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject obj : rules) {
			int seq = obj.getInt("seq") - 1;
			if (seq == index) {
				continue;
			}
			DynamicObject pgno1 = obj.getDynamicObject("promotiongroupno");
			if (null != pgno1 && pgno1.get("number").equals(pgno.get("number"))) {
				this.getModel().setValue("remark", remark, seq);
				this.getModel().setValue("prioritydetail", priority, seq);
			}
		}

	}

	/**
	 * First checks that each positive max/min pair has max greater than min. Zero counts as unset.
	 * Because of the else-if chain, only the first failing pair in the order amount, shares,
	 * quantity is cleared and reported. If all pass, a main row copies its six bounds to the other
	 * main rows with the same group and ladder. Example: min amount 100 and max amount 100 fails,
	 * so laddermaxamount is cleared.
	 */
	private void synSamegroupAndNo(int index) {
		BigDecimal ladderminbase = (BigDecimal) this.getModel().getValue("ladderminbase", index);
		BigDecimal laddermaxbase = (BigDecimal) this.getModel().getValue("laddermaxbase", index);
		BigDecimal ladderminqty = (BigDecimal) this.getModel().getValue("ladderminqty", index);
		BigDecimal laddermaxqty = (BigDecimal) this.getModel().getValue("laddermaxqty", index);
		BigDecimal ladderminamount = (BigDecimal) this.getModel().getValue("ladderminamount", index);
		BigDecimal laddermaxamount = (BigDecimal) this.getModel().getValue("laddermaxamount", index);

		if (laddermaxamount.compareTo(ZERO) > 0 && ladderminamount.compareTo(ZERO) > 0
				&& laddermaxamount.compareTo(ladderminamount) <= 0) {
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString("促销规则第%d行：阶梯最大金额必须大于阶梯最小金额。",
									"PromotionPolicyEditPlugin_5", "occ-ocdpm-formplugin", new Object[0]),
							index + 1));
			this.setValue("laddermaxamount", null, index);
			// 该判断隶属于阶梯(最小) 最大 基准
		} else if (laddermaxbase.compareTo(ZERO) > 0 && ladderminbase.compareTo(ZERO) > 0
				&& laddermaxbase.compareTo(ladderminbase) <= 0) {
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString("促销规则第%d行：阶梯最大份数必须大于阶梯最小份数。",
									"PromotionPolicyEditPlugin_6", "occ-ocdpm-formplugin", new Object[0]),
							index + 1));
			this.setValue("laddermaxbase", null, index);
		} else if (laddermaxqty.compareTo(ZERO) > 0 && ladderminqty.compareTo(ZERO) > 0
				&& laddermaxqty.compareTo(ladderminqty) <= 0) {
			this.getView()
					.showTipNotification(
							String.format(ResManager.loadKDString("促销规则第%d行：阶梯最大数量必须大于阶梯最小数量。",
									"PromotionPolicyEditPlugin_7", "occ-ocdpm-formplugin", new Object[0]),
							index + 1));
			this.setValue("laddermaxqty", null, index);
		} else {
			DynamicObject promotiongroupno = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
			DynamicObject ladderno = (DynamicObject) this.getModel().getValue("ladderno", index);
			DynamicObject protype = (DynamicObject) this.getModel().getValue("promotetype");
			Object rowtype = this.getModel().getValue("rowtype", index);
			// Gift rows carry no ladder bounds of their own, so only main rows spread bounds.
			if (rowtype == null || rowtype.equals(GIFT_ROW))
				return;
			if (null == protype || null == promotiongroupno || null == ladderno)
				return;
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
			List<DynamicObject> mainList = entrys.stream()
					.filter(a -> a.get("rowtype") != null && a.getString("rowtype").equalsIgnoreCase(MAIN_ROW))
					.collect(Collectors.toList());
			// Rows are keyed by promotion group id followed by ladder id as text. Example: ids 12
			// and 3 give the key "123".
			Map<String, List<DynamicObject>> map = mainList.stream().collect(Collectors
					.groupingBy(a -> String.valueOf(DynamicObjectUtils.getPkValue(a.getDynamicObject("promotiongroupno")))
							+ String.valueOf(DynamicObjectUtils.getPkValue(a.getDynamicObject("ladderno")))));
			String key = String.valueOf(DynamicObjectUtils.getPkValue(promotiongroupno))
					+ String.valueOf(DynamicObjectUtils.getPkValue(ladderno));
			if (!map.containsKey(key))
				return;
			List<DynamicObject> filterList = map.get(key);
			for (DynamicObject obj : filterList) {
				int seq = obj.getInt("seq") - 1;
				if (seq == index)
					continue;
				this.setValue("laddermaxamount", laddermaxamount, seq);
				this.setValue("laddermaxbase", laddermaxbase, seq);
				this.setValue("laddermaxqty", laddermaxqty, seq);
				this.setValue("ladderminamount", ladderminamount, seq);
				this.setValue("ladderminbase", ladderminbase, seq);
				this.setValue("ladderminqty", ladderminqty, seq);
			}
		}
	}

	/**
	 * A chosen exception material brings its base unit. The unit is cleared only when neither an
	 * exception item nor a material is left.
	 */
	private void changeExcMaterial(int index) {
		DynamicObject item = (DynamicObject) this.getModel().getValue("exceptionitem", index);
		DynamicObject material = (DynamicObject) this.getModel().getValue("exceptionmaterial", index);
		if (null != material) {
			DynamicObject baseUnit = material.getDynamicObject("baseunit");
			if (null != baseUnit)
				this.getModel().setValue("exceptionunit", baseUnit.get("id"), index);
		}else if (null == item && null == material) {
			this.getModel().setValue("exceptionunit", null, index);
		}
	}

	/**
	 * A chosen exception item brings its order unit and fills in its linked material, but only
	 * when that material has a non-zero id.
	 */
	private void changeExcItem(int index) {
		DynamicObject item = (DynamicObject) this.getModel().getValue("exceptionitem", index);
		DynamicObject material = (DynamicObject) this.getModel().getValue("exceptionmaterial", index);
		if (null != item) {
			DynamicObject orderunit = item.getDynamicObject("orderunit");
			if (null != orderunit)
				this.getModel().setValue("exceptionunit", orderunit.get("id"), index);
			DynamicObject mater = item.getDynamicObject("material");
			if (null != mater && DynamicObjectUtils.getPkValue(mater)!=0l) {
				this.getModel().setValue("exceptionmaterial", DynamicObjectUtils.getPkValue(mater), index);
			}
		}else if (null == item && null == material) {
			this.getModel().setValue("exceptionunit", null, index);
		}
		
	}

	/**
	 * A new product group clears the values that are shared within a product group: buy quantity,
	 * buy amount and fixed discount on main rows, and the gift-side settings on gift rows. For a
	 * "P" number, the fixed discount is then taken from the first row in entry order with that
	 * number, which can be this row itself.
	 */
	private void changedPggroupno(int index) {
		DynamicObject pggroupno = (DynamicObject) this.getModel().getValue("pggroupno", index);
		Object rowtype = this.getModel().getValue("rowtype", index);
		if (null != rowtype && rowtype.equals(MAIN_ROW)) {
			this.setValue("buyqty", null, index);
			this.setValue("buyamount", null, index);
			this.setValue("fixeddisctamount", null, index);
		}
		if (null != rowtype && rowtype.equals(GIFT_ROW)) {
			this.setValue("typeingroup", null, index);
			this.setValue("thatgiftqty", null, index);
			this.setValue("thatgiftexcprice", null, index);
			this.setValue("typebetgroup", null, index);
			this.setValue("isthatcycleaccount", null, index);
		}
		if (null == pggroupno)
			return;
		String newnum = pggroupno.getString("number");
		if (newnum.startsWith("P")) {
			DynamicObjectCollection rules = this.getModel().getEntryEntity("entryentity");
			for (int i = 0; i < rules.size(); i++) {
				DynamicObject groupno = rules.get(i).getDynamicObject("pggroupno");
				if (null != groupno && groupno.getString("number").equals(newnum)) {
					this.getModel().setValue("fixeddisctamount",
							rules.get(i).get("fixeddisctamount"), index);
					return;
				}
			}
		}
	}

	/**
	 * Enforces the minimum-limit rules on main rows. Minimum quantity, amount and pieces may only
	 * be set when at least one cycle flag is on; otherwise they are cleared with a tip. With a
	 * cycle flag on, each minimum must exceed its buy condition when both are positive. Example:
	 * minlimitqty 10 with buyqty 10 is reset to 0.
	 */
	private void checkedCycleCalcu(int index) {
		boolean iscycleaccount = (boolean) getModel().getValue("iscycleaccount", index);
		boolean isthatcycleaccount = (boolean) getModel().getValue("isthatcycleaccount", index);

		boolean isfixeddisctcycle = (boolean) getModel().getValue("isfixeddisctcycle", index);
		boolean isperpricecycle = (boolean) getModel().getValue("isperpricecycle", index);

		boolean ispropricecycle = (boolean) getModel().getValue("ispropricecycle", index);
		BigDecimal minlimitqty = (BigDecimal) this.getModel().getValue("minlimitqty", index);
		BigDecimal minlimitassqty = (BigDecimal) this.getModel().getValue("minlimitassqty", index);
		BigDecimal minlimitamount = (BigDecimal) this.getModel().getValue("minlimitamount", index);
		Integer minbuypiecein = (Integer) this.getModel().getValue("minbuypiece", index);
		// Wrapped as BigDecimal so the integer piece count can be compared against ZERO and
		// buymutiple like the other fields.
		BigDecimal minbuypiece = new BigDecimal(minbuypiecein);
		String rowtype = (String) this.getModel().getValue("rowtype", index);
		if (rowtype.equalsIgnoreCase(GIFT_ROW))
			return;
		if (!iscycleaccount && !isthatcycleaccount && !isfixeddisctcycle && !isperpricecycle && !ispropricecycle) {
			if (minlimitqty.compareTo(ZERO) > 0 || minlimitassqty.compareTo(ZERO) > 0) {
				setValue("minlimitqty", 0, index, false);
				setValue("minlimitassqty", 0, index, false);
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"促销规则第%d行中：最小起买数量已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买数量。",
						"PromotionPolicyEditPlugin_8", "occ-ocdpm-formplugin", new Object[0]), index + 1));
			}
			if (minlimitamount.compareTo(ZERO) > 0) {
				getModel().setValue("minlimitamount", 0, index);
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"促销规则第%d行中：最小起买金额已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买金额 。",
						"PromotionPolicyEditPlugin_9", "occ-ocdpm-formplugin", new Object[0]), index + 1));
			}
			if (minbuypiece.compareTo(ZERO) > 0) {
				getModel().setValue("minbuypiece", 0, index);
				getView().showTipNotification(String.format(ResManager.loadKDString(
						"促销规则第%d行中：最小起买份数已清空,请先在该行后面的对应策略“是否循环计算”中至少开启一个，才允许填写最小起买份数。",
						"PromotionPolicyEditPlugin_10", "occ-ocdpm-formplugin", new Object[0]), index + 1));
			}
			return;
		}
		BigDecimal buyqty = (BigDecimal) this.getModel().getValue("buyqty", index);
		BigDecimal buyassqty = (BigDecimal) this.getModel().getValue("buyassqty", index);
		BigDecimal buyamount = (BigDecimal) this.getModel().getValue("buyamount", index);
		BigDecimal buymutiple = (BigDecimal) this.getModel().getValue("buymutiple", index);
		if ((minlimitqty.compareTo(ZERO) > 0 && buyqty.compareTo(ZERO) > 0 && minlimitqty.compareTo(buyqty) <= 0)
				|| (minlimitassqty.compareTo(ZERO) > 0 && buyassqty.compareTo(ZERO) > 0
						&& minlimitassqty.compareTo(buyassqty) <= 0)) {
			this.getView().showErrorNotification(String.format(ResManager.loadKDString(
					"促销政策规则第[%d]行：最小起买数量必须大于购买条件数量。", "PromotionPolicyEditPlugin_11", "occ-ocdpm-formplugin", new Object[0]),
					index + 1));
			setValue("minlimitqty", 0, index, false);
			setValue("minlimitassqty", 0, index, false);
		}
		if (minlimitamount.compareTo(ZERO) > 0 && buyamount.compareTo(ZERO) > 0
				&& minlimitamount.compareTo(buyamount) <= 0) {
			this.getView()
					.showErrorNotification(
							String.format(
									ResManager.loadKDString("促销政策规则第[%d]行：最小起买金额必须大于购买条件金额（含税）。",
											"PromotionPolicyEditPlugin_12", "occ-ocdpm-formplugin", new Object[0]),
									index + 1));
			this.getModel().setValue("minlimitamount", 0, index);

		}
		if (minbuypiece.compareTo(ZERO) > 0 && buymutiple.compareTo(ZERO) > 0 && minbuypiece.compareTo(buymutiple) <= 0) {
			this.getView()
					.showErrorNotification(String.format(ResManager.loadKDString(
							"促销政策规则第[%d]行：最小起买份数必须大于指定产品购买条件份数", "PromotionPolicyEditPlugin_13",
							"occ-ocdpm-formplugin", new Object[0]), index + 1));
			this.getModel().setValue("minbuypiece", 0, index);
		}
	}

	/**
	 * Rejects an effective date after the expiration date by clearing the field that was just
	 * edited. Equal dates are accepted.
	 */
	private void checkBodyTime(String key) {
		Date start = (Date) getModel().getValue("effectivedate");
		Date end = (Date) getModel().getValue("expirationdate");
		if (null != start && null != end) {
			if (start.after(end)) {
				getView().showTipNotification(ResManager.loadKDString("生效时间必须在失效时间之前。",
						"PromotionPolicyEditPlugin_14", "occ-ocdpm-formplugin", new Object[0]));
				getModel().setValue(key, null);
			}
		}
	}

	/**
	 * Clearing the base unit and re-deriving unit editability happens before chooseMultipleInfo
	 * can copy grouping from the previous row.
	 */
	private void changedMaterialGroup(int index) {
		getModel().setValue("baseunit", null, index);
		changedMaterialGroupOrItemClass(index);
		this.chooseMultipleInfo(index);
	}

	/**
	 * Same handling as a material group change: unit reset, unit editability, then inheritance
	 * from the previous row.
	 */
	private void changedItemclass(int index) {
		getModel().setValue("baseunit", null, index);
		changedMaterialGroupOrItemClass(index);
		this.chooseMultipleInfo(index);
	}

	/**
	 * Validates an end time for either the rule entry or the sales scope entry, picked by
	 * comparing the label with the same resource strings the callers pass. The end must lie inside
	 * the header's effective period and not before the row's start. A rejected end is cleared. For
	 * rule rows, the start and end, even when null, are then copied to every row whose promotion
	 * group has the same number.
	 */
	private void changedProEndTime(int index, String entry) {
		Date effectivedate = (Date) getModel().getValue("effectivedate");
		Date expirationdate = (Date) getModel().getValue("expirationdate");
		String stime = null;
		String etime = null;
		if (entry.equals(ResManager.loadKDString("促销组", "PromotionPolicyEditPlugin_3",
						"occ-ocdpm-formplugin", new Object[0]))) {
			stime = "prostarttime";
			etime = "proendtime";
		} else if (entry.equals(ResManager.loadKDString("销售主体", "PromotionPolicyEditPlugin_4",
				"occ-ocdpm-formplugin", new Object[0]))) {
			stime = "starttime";
			etime = "endtime";
		}
		Date start = (Date) getModel().getValue(stime, index);
		Date end = (Date) getModel().getValue(etime, index);
		if (null != end) {
			// Row times cannot be checked without both header dates, so the edited time is cleared
			// and the user is asked to fill the header first.
			if (null == effectivedate || null == expirationdate) {
				getView().showTipNotification(ResManager
						.loadKDString("请先填写表头的生效时间和失效时间。", "PromotionPolicyEditPlugin_15", "occ-ocdpm-formplugin", new Object[0]));
				getModel().setValue(etime, null, index);
				return;
			} else if (end.before(effectivedate)) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("%s的结束时间必须在促销政策生效时间和失效时间之间。",
								"PromotionPolicyEditPlugin_20", "occ-ocdpm-formplugin", new Object[0]), entry));
				getModel().setValue(etime, null, index);
				return;
			} else if (end.after(expirationdate)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("%s的结束时间必须在促销政策生效时间和失效时间之间。",
						"PromotionPolicyEditPlugin_20", "occ-ocdpm-formplugin", new Object[0]), entry));
				getModel().setValue(etime, null, index);
				return;
			} else if (null != start) {
				if (start.after(end)) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%s的开始时间必须在促销组的结束时间之后。",
							"PromotionPolicyEditPlugin_21", "occ-ocdpm-formplugin", new Object[0]), entry));
					getModel().setValue(etime, null, index);
					return;
				}
			}
		}
		DynamicObject groupno = (DynamicObject) getModel().getValue("promotiongroupno", index);
		if (null != groupno && entry.equals(ResManager.loadKDString("促销组", "PromotionPolicyEditPlugin_3",
				"occ-ocdpm-formplugin", new Object[0]))) {
			DynamicObjectCollection dc = getModel().getEntryEntity("entryentity");
			for (DynamicObject obj : dc) {
				if (null != obj.getDynamicObject("promotiongroupno")
						&& obj.getDynamicObject("promotiongroupno").get("number").equals(groupno.get("number"))) {
					getModel().setValue("prostarttime", start, obj.getInt("seq") - 1);
					getModel().setValue("proendtime", end, obj.getInt("seq") - 1);
				}
			}
		}
	}

	/**
	 * Validates a start time the same way: it must lie inside the header's effective period and
	 * not after the row's end. A rejected start is cleared. For rule rows, only non-null times are
	 * then copied to rows whose promotion group has the same number, so a blank end does not wipe
	 * siblings.
	 */
	private void changedProStartTime(int index, String entry) {
		Date effectivedate = (Date) getModel().getValue("effectivedate");
		Date expirationdate = (Date) getModel().getValue("expirationdate");
		String stime = null;
		String etime = null;
		if (entry.equals(ResManager.loadKDString("促销组", "PromotionPolicyEditPlugin_3",
						"occ-ocdpm-formplugin", new Object[0]))) {
			stime = "prostarttime";
			etime = "proendtime";
		} else if (entry.equals(ResManager.loadKDString("销售主体", "PromotionPolicyEditPlugin_4",
				"occ-ocdpm-formplugin", new Object[0]))) {
			stime = "starttime";
			etime = "endtime";
		}
		Date start = (Date) getModel().getValue(stime, index);
		Date end = (Date) getModel().getValue(etime, index);
		if (null != start) {
			if (null == effectivedate || null == expirationdate) {
				getView().showTipNotification(ResManager
						.loadKDString("请先填写表头的生效时间和失效时间。", "PromotionPolicyEditPlugin_15", "occ-ocdpm-formplugin", new Object[0]));
				getModel().setValue(stime, null, index);
				return;
			} else if (start.before(effectivedate)) {
				getView().showTipNotification(
						String.format(ResManager.loadKDString("%s的开始时间必须在促销政策生效时间和失效时间之间。",
								"PromotionPolicyEditPlugin_22", "occ-ocdpm-formplugin", new Object[0]), entry));
				getModel().setValue(stime, null, index);
				return;
			} else if (start.after(expirationdate)) {
				getView().showTipNotification(String.format(ResManager.loadKDString("%s的开始时间必须在促销政策生效时间和失效时间之间。",
						"PromotionPolicyEditPlugin_22", "occ-ocdpm-formplugin", new Object[0]), entry));
				getModel().setValue(stime, null, index);
				return;
			} else if (null != end) {
				if (start.after(end)) {
					getView().showTipNotification(String.format(ResManager.loadKDString("%s的开始时间必须在促销组的结束时间之后。",
							"PromotionPolicyEditPlugin_21", "occ-ocdpm-formplugin", new Object[0]), entry));
					getModel().setValue(stime, null, index);
					return;
				}
			}
		}
		DynamicObject groupno = (DynamicObject) getModel().getValue("promotiongroupno", index);
		if (null != groupno && entry.equals(ResManager.loadKDString("促销组", "PromotionPolicyEditPlugin_3",
				"occ-ocdpm-formplugin", new Object[0]))) {
			DynamicObjectCollection dc = getModel().getEntryEntity("entryentity");
			for (DynamicObject obj : dc) {
				if (null != obj.getDynamicObject("promotiongroupno")
						&& obj.getDynamicObject("promotiongroupno").get("number").equals(groupno.get("number"))) {
					if (start != null)
						getModel().setValue("prostarttime", start, obj.getInt("seq") - 1);
					if (end != null)
						getModel().setValue("proendtime", end, obj.getInt("seq") - 1);
				}
			}
		}
	}

	/**
	 * A chosen material sets the unit to its base unit. The auxiliary property column is editable
	 * only when the material uses auxiliary properties. Clearing the material clears unit and
	 * auxiliary property.
	 */
	private void changedMaterials(int index) {
		DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
		if (null != material) {
			DynamicObject baseUnit = material.getDynamicObject("baseunit");
			if (null != baseUnit)
				this.getModel().setValue("unit", baseUnit.get("id"), index);
			if (material.getBoolean("isuseauxpty"))
				getView().setEnable(true, index, new String[] { "auxpty" });
			else
				getView().setEnable(false, index, new String[] { "auxpty" });
		}
		else if (null == material) {
			this.getModel().setValue("unit", null, index);
			this.getModel().setValue("auxpty", null, index);
		}
		this.chooseMultipleInfo(index);
	}

	/**
	 * A chosen item sets the unit to its order unit and links its material. The auxiliary property
	 * is taken from the material, and its column is unlocked only when the material uses auxiliary
	 * properties. Any item change, including clearing, resets all quantities, toggles the
	 * assisting fields and lets an ungrouped row inherit from the previous row.
	 */
	private void changedItem(int index) {
		DynamicObject item = (DynamicObject) this.getModel().getValue("item", index);
		DynamicObject material = (DynamicObject) this.getModel().getValue("material", index);
		if (null != item) {
			DynamicObject orderunit = item.getDynamicObject("orderunit");
			if (null != orderunit)
				this.getModel().setValue("unit", orderunit.get("id"), index);
			DynamicObject mater = item.getDynamicObject("material");
			if (null != mater && DynamicObjectUtils .getPkValue(mater)!=0l) {
				Long materid = DynamicObjectUtils.getPkValue(mater);
				this.setValue("material", materid, index, false);
				QFilter qFilter = new QFilter("id", "=", materid);
				ORM orm = ORM.create();
				DynamicObjectCollection materialList = orm.query(BD_MATERIAL, "id,auxptyentry.auxpty auxpty",
						qFilter.toArray());
				// Only the first row of the joined query is read, so the material's first
				// auxiliary property entry becomes the row default.
				Long auxpty = materialList.get(0).getLong("auxpty");
				this.getModel().setValue("auxpty", auxpty, index);
				// Re-read after the material id was set, so the loaded material object can be
				// asked whether it uses auxiliary properties.
				material = (DynamicObject) this.getModel().getValue("material", index);
				if (material.getBoolean("isuseauxpty"))
					getView().setEnable(true, index, new String[] { "auxpty" });
				else
					getView().setEnable(false, index, new String[] { "auxpty" });
			}
		}
		else if (item == null)
		{
			this.getModel().setValue("unit", null, index);
			this.getModel().setValue("auxpty", null, index);
		}
		cleanQtyWithoutEvent(index);
		setAssUnitAndAssQtyEnable(item, index);
		this.chooseMultipleInfo(index);
	}

	/**
	 * The assisting-unit column is editable only when no item is chosen. Assisting quantities are
	 * editable only when the item has an assisting unit. Row type then locks the side that does
	 * not apply: main rows lose thatgiftassqty, and gift rows lose buy, minimum and ladder
	 * assisting quantities.
	 */
	private void setAssUnitAndAssQtyEnable(DynamicObject item, int index) {
		getView().setEnable(item == null, index, new String[] { "assunit" });
		if (item != null && item.getDynamicObject("assistunit") != null) {
			this.getView().setEnable(true, index,
					new String[] { "ladderminassqty", "laddermaxassqty", "buyassqty", "minlimitassqty", "thisgiftassqty",
							"thatgiftassqty" });
		} else {
			this.getView().setEnable(false, index,
					new String[] { "ladderminassqty", "laddermaxassqty", "buyassqty", "minlimitassqty", "thisgiftassqty",
							"thatgiftassqty" });
		}
		if (MAIN_ROW.equals(this.getValue("rowtype", index))) {
			this.getView().setEnable(false, index, new String[] { "thatgiftassqty" });
		}
		if (GIFT_ROW.equals(this.getValue("rowtype", index))) {
			this.getView().setEnable(false, index, new String[] { "buyassqty", "minlimitassqty", "ladderminassqty", "laddermaxassqty" });
		}
	}

	/**
	 * Both unit and assisting quantities are cleared because they were converted against the
	 * previous item's units. The model's beginInit and endInit bracket the clearing.
	 */
	private void cleanQtyWithoutEvent(int index) {
		this.getModel().beginInit();
		this.setValue("ladderminassqty", null, index);
		this.setValue("laddermaxassqty", null, index);
		this.setValue("buyassqty", null, index);
		this.setValue("minlimitassqty", null, index);
		this.setValue("thisgiftassqty", null, index);
		this.setValue("thatgiftassqty", null, index);

		this.setValue("ladderminqty", null, index);
		this.setValue("laddermaxqty", null, index);
		this.setValue("buyqty", null, index);
		this.setValue("minlimitqty", null, index);
		this.setValue("thisgiftqty", null, index);
		this.setValue("thatgiftqty", null, index);
		this.getModel().endInit();
	}

	/**
	 * Fills a row that has no promotion group from the row above it. The row inherits priority,
	 * row type, product group, condition, times, remark, ladder, group and strategies. DP objects
	 * move the row to the next promotion group number. RYCPZH and ZDCPZH main rows also copy the
	 * numeric conditions. Nothing happens for the first row or when the row above has no group.
	 */
	private void chooseMultipleInfo(int index) {
		if (this.getModel().getValue("promotiongroupno", index) != null)
			return;
		int before = index - 1;
		if (before >= 0) {
			DynamicObject promoteNo = (DynamicObject) this.getModel().getValue("promotiongroupno", before);
			if (promoteNo == null)
				return;
			Object promotePriority = this.getModel().getValue("prioritydetail", before);
			Object ladderNo = this.getModel().getValue("ladderno", before);
			String rowtype = (String) this.getModel().getValue("rowtype", before);
			Object pgroup = this.getModel().getValue("pggroupno", before);
			Object procondition = this.getModel().getValue("procondition", before);
			Object starttime = this.getModel().getValue("prostarttime", before);
			Object endtime = this.getModel().getValue("proendtime", before);
			Object remark = this.getModel().getValue("remark", before);
			this.setValue("prioritydetail", promotePriority, index, false);
			this.setValue("rowtype", rowtype, index, false);
			this.setValue("pggroupno", pgroup, index, false);
			this.setValue("procondition", procondition, index, false);
			this.setValue("prostarttime", starttime, index, false);
			this.setValue("proendtime", endtime, index, false);
			this.setValue("remark", remark, index, false);
			// Gift rows get the fixed gift strategy and a locked strategy column, as addnewprorule
			// gives them.
			if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(GIFT_ROW)) {
				DynamicObject strategy = BusinessDataServiceHelper.loadSingle(1082562329498918912l,
						OCDPM_PROMOTIONSTRATEGY);
				if (null != strategy) {
					DynamicObjectCollection dc = new DynamicObjectCollection();
					dc.add(strategy);
					setValue("prostrategy", dc, index);
					getView().setEnable(false, index, new String[] { "prostrategy" });
				}
			}
			this.setValue("ladderno", ladderNo, index, false);
			this.setValue("promotiongroupno", promoteNo, index, false);
			
			DynamicObject promoteType = (DynamicObject) this.getModel().getValue("promotetype");
			if (promoteType != null) {
				DynamicObjectCollection proStrategies = promoteType.getDynamicObjectCollection("promstrategy");
				// Runs after the gift default above, so when a promotion type is set the previous
				// row's strategies take its place.
				DynamicObjectCollection strategies = (DynamicObjectCollection) this.getModel()
						.getValue("prostrategy", before);
				ArrayList<Object> idList = new ArrayList<>(strategies.size());
				for (DynamicObject obj : strategies) {
					idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
				}
				this.setValue("prostrategy", idList.toArray(), index, false);
				promoteStrategyControl(index);
				if (proStrategies != null && proStrategies.size() == 1) {
					this.getView().setEnable(false, index, new String[] { "prostrategy" });
				}
			}
			
			DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
			DynamicObject promobject = promotetype.getDynamicObject("promobject");
			if (null == promobject) {
				return;
			} else if (promobject.getString("number").equalsIgnoreCase(DP_OBJECT)) {
				this.setValue("promotiongroupno", PromotionNoNextNo(promoteNo), index, false);
			}
			if (rowtype.equalsIgnoreCase(MAIN_ROW)
					&& (promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)
							|| promobject.getString("number").equalsIgnoreCase(ZDCPZH_OBJECT))) {
				copyDigtalValue(before, index);
			}
			if (rowtype.equalsIgnoreCase(MAIN_ROW)
					&& (promobject.getString("number").equalsIgnoreCase(DP_OBJECT) || promobject.getString("number").equalsIgnoreCase(ZD_OBJECT))) {
				getView().setEnable(false, index, new String[] { "pggroupno" });
			}
			if (rowtype.equalsIgnoreCase(MAIN_ROW) && promobject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT)) {
				setValue("pggroupno", 1102838007251226624l, index, false);
				getView().setEnable(false, index, new String[] { "pggroupno" });
			}
			// Re-arms the change flag so the next user edit is handled normally.
			this.triggerChangeEvent = true;
			if (GIFT_ROW.equalsIgnoreCase(rowtype))
				rowGiftDoing(index);
		}

	}

	/**
	 * Returns the id of the promotion group number after the given one, padded to two digits below
	 * 10. Example: "07" becomes "08", "09" becomes "10" and "123" becomes "124". A number
	 * containing any non-digit returns null. If no matching entry exists in the group, one is
	 * created and saved, and its id is returned.
	 */
	private Long PromotionNoNextNo(DynamicObject promoteNo) {
		String numStr = promoteNo.getString("number");
		if (numStr == null)
			return null;
		for (char c : numStr.toCharArray()) {
			if (c < '0' || c > '9') {
				return null;
			}
		}
		
		int nextDigital = Integer.parseInt(numStr) + 1;
		String nextNumber = String.valueOf(Integer.parseInt(numStr) + 1);
		if (nextDigital <= 9)
			nextNumber = "0" + nextNumber;
		// Only entries matching the same enable and status values that a newly created entry
		// receives are reused.
		QFilter f = new QFilter("group.id", "=", 1102834530668138496l).and("number", "=", nextNumber)
				.and("enable", "=", '1').and("status", "=", 'C');
		DynamicObject nextNo = BusinessDataServiceHelper.loadSingle(ASSISTANTDATA, "id", f.toArray());
		if (null != nextNo) {
			return nextNo.getLong("id");
		} else {
			DynamicObject newPromotionNo = BusinessDataServiceHelper.newDynamicObject(ASSISTANTDATA);
			newPromotionNo.set("number", nextNumber);
			newPromotionNo.set("name", nextNumber);
			newPromotionNo.set("group_id", 1102834530668138496l);
			newPromotionNo.set("createtime", new Date());
			newPromotionNo.set("enable", '1');
			newPromotionNo.set("createorg_id", 100000l);
			newPromotionNo.set("status", 'C');
			ArrayList<DynamicObject> list = new ArrayList<>(8);
			list.add(newPromotionNo);
			// Saved at once, because the new id is placed on the rule row before the bill itself
			// is saved.
			BusinessDataServiceHelper.save(newPromotionNo.getDataEntityType(), list.toArray());
			return DynamicObjectUtils.getPkValue(newPromotionNo);
		}

	}

	/**
	 * Copies ladder bounds, buy conditions and minimum limits from one row to another, so
	 * combination rows start with identical conditions.
	 */
	private void copyDigtalValue(int before, int index) {
		Object laddermaxamount = this.getModel().getValue("laddermaxamount", before);
		Object laddermaxbase = this.getModel().getValue("laddermaxbase", before);
		Object laddermaxqty = this.getModel().getValue("laddermaxqty", before);
		Object ladderminamount = this.getModel().getValue("ladderminamount", before);
		Object ladderminbase = this.getModel().getValue("ladderminbase", before);
		Object ladderminqty = this.getModel().getValue("ladderminqty", before);
		Object buyamount = this.getModel().getValue("buyamount", before);
		Object buymutiple = this.getModel().getValue("buymutiple", before);
		Object buyqty = this.getModel().getValue("buyqty", before);
		Object minbuypiece = this.getModel().getValue("minbuypiece", before);
		Object minlimitamount = this.getModel().getValue("minlimitamount", before);
		Object minlimitqty = this.getModel().getValue("minlimitqty", before);
		this.setValue("laddermaxamount", laddermaxamount, index, false);
		this.setValue("laddermaxbase", laddermaxbase, index, false);
		this.setValue("laddermaxqty", laddermaxqty, index, false);
		this.setValue("ladderminamount", ladderminamount, index, false);
		this.setValue("ladderminbase", ladderminbase, index, false);
		this.setValue("ladderminqty", ladderminqty, index, false);
		this.setValue("buyamount", buyamount, index, false);
		this.setValue("buymutiple", buymutiple, index, false);
		this.setValue("buyqty", buyqty, index, false);
		this.setValue("minbuypiece", minbuypiece, index, false);
		this.setValue("minlimitamount", minlimitamount, index, false);
		this.setValue("minlimitqty", minlimitqty, index, false);
	}

	/**
	 * A DP main row gets the fixed main product group, set by its id as text, and locks the
	 * column. Other rows keep the column editable. Whenever a type is set, the row's condition is
	 * taken from the type's requirement.
	 */
	private void changeRowType(int index) {
		DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
		Object rowtype = this.getModel().getValue("rowtype", index);
		if (null != promotetype && null != rowtype) {
			// Assumes the type has a promotion object. Its number decides the product-group
			// handling above.
			String numobj = promotetype.getDynamicObject("promobject").getString("number");
			if (!numobj.isEmpty() && numobj.equals(DP_OBJECT) && rowtype.equals(MAIN_ROW)) {
				this.getModel().setValue("pggroupno", "1102838007251226624", index);
				this.getView().setEnable(false, index, new String[] { "pggroupno" });
			} else {
				this.getView().setEnable(true, index, new String[] { "pggroupno" });
			}
			String promrequire = promotetype.getString("promrequire");
			if (null != promrequire) {
				this.getModel().setValue("procondition", promrequire, index);
			}
		}
	}

	/**
	 * Main-row strategy choices apply to a whole ladder. The edited row's strategy ids are copied
	 * to every main row with the same promotion group and ladder, and each of them re-runs
	 * strategy enablement. Gift rows, and rows without a promotion group, stop early because no
	 * sibling list is built.
	 */
	private void changedProStrategy(int index) {
		DynamicObject promoteNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
		DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
		String rowtype = (String) this.getModel().getValue("rowtype", index);
		if (rowtype == null || GIFT_ROW.equalsIgnoreCase(rowtype))
			return;
		DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection dc = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
		ArrayList<Object> idList = new ArrayList<>(dc.size());
		for (DynamicObject obj : dc) {
			idList.add(DynamicObjectUtils.getPkValue(obj.getDynamicObject(1)));
		}
		promoteStrategyControl(index);
		List<DynamicObject> rowlist = entries.stream()
				.filter(a -> a.get("rowtype") != null && promoteNo != null
						&& MAIN_ROW.equalsIgnoreCase(a.getString("rowtype"))
						&& DynamicObjectUtils.getPkValue(promoteNo) == DynamicObjectUtils
								.getPkValue(a.getDynamicObject("promotiongroupno"))
						&& DynamicObjectUtils.getPkValue(ladderNo) == DynamicObjectUtils
								.getPkValue(a.getDynamicObject("ladderno")))
				.collect(Collectors.toList());
		if (rowlist.size() == 0) {
			return;
		}
		for (DynamicObject row : rowlist) {
			int toIndex = row.getInt("seq") - 1;
			if (toIndex == index) {
				continue;
			}
			this.setValue("prostrategy", idList.toArray(), toIndex, false);
			promoteStrategyControl(toIndex);
		}
	}

	/**
	 * Unlocks the fields of each selected strategy. For each unselected strategy it locks that
	 * strategy's fields and clears their values. ZDPZS ("give the specified gift") is handled by
	 * row type. When it is present, main rows keep the gift quantities locked and open only the
	 * cycle and between-group fields. When it is absent, gift rows reopen and blank their gift
	 * fields, and main rows lock them.
	 */
	private void promoteStrategyControl(int index) {
		DynamicObjectCollection dc = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
		ArrayList<Object> list = new ArrayList<>();
		for (int i = 0; i < dc.size(); i++) {
			DynamicObject prom = dc.get(i);
			String num = ((DynamicObject) prom.get(1)).getString("number");
			list.add(num);
		}
		DynamicObject protype = (DynamicObject) this.getModel().getValue("promotetype");
		String rowtype = (String) this.getModel().getValue("rowtype", index);
		String prolink = null;
		String laddertype = null;
		if (null != protype) {
			prolink = protype.getString("promlink");
			laddertype = protype.getString("laddertype");
		}
		if (list.contains(BPZS_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "thisgiftqty" });
			getView().setEnable(true, index, new String[] { "iscycleaccount" });
		} else {
			getView().setEnable(false, index, new String[] { "thisgiftqty" });
			getView().setEnable(false, index, new String[] { "iscycleaccount" });
			getModel().setValue("thisgiftqty", null, index);
			getModel().setValue("thisgiftassqty", null, index);
			getModel().setValue("iscycleaccount", null, index);
		}
		if (list.contains(ZDPZS_STRATEGY)) {
			if (null != rowtype && rowtype.equals(MAIN_ROW)) {
				getView().setEnable(false, index, new String[] { "thatgiftqty" });
				getView().setEnable(false, index, new String[] { "thatgiftassqty" });
				getView().setEnable(false, index, new String[] { "thatgiftexcprice" });
				getView().setEnable(true, index, new String[] { "isthatcycleaccount" });
				getView().setEnable(false, index, new String[] { "typeingroup" });
				getView().setEnable(true, index, new String[] { "typebetgroup" });
			}
		} else {
			// Gift-row values are cleared as well as unlocked, so a gift row never keeps
			// quantities from an earlier strategy choice.
			if (null != rowtype && rowtype.equals(GIFT_ROW)) {
				getView().setEnable(true, index, new String[] { "thatgiftqty" });
				DynamicObject item = (DynamicObject) this.getModel().getValue("item", index);
				if (item != null && item.getDynamicObject("assistunit") != null) {
					getView().setEnable(true, index, new String[] { "thatgiftassqty" });
				} else {
					getView().setEnable(false, index, new String[] { "thatgiftassqty" });
				}
				getView().setEnable(true, index, new String[] { "thatgiftexcprice" });
				getView().setEnable(true, index, new String[] { "isthatcycleaccount" });
				getView().setEnable(true, index, new String[] { "typeingroup" });
				getView().setEnable(true, index, new String[] { "typebetgroup" });
				// 赠品重新置空
				getModel().setValue("thatgiftqty", null, index);
				getModel().setValue("thatgiftassqty", null, index);
				getModel().setValue("thatgiftexcprice", null, index);
				getModel().setValue("isthatcycleaccount", false, index);
				getModel().setValue("typeingroup", null, index);
				getModel().setValue("typebetgroup", null, index);
			}
			if (null != rowtype && rowtype.equals(MAIN_ROW)) {
				getView().setEnable(false, index, new String[] { "thatgiftqty" });
				getView().setEnable(false, index, new String[] { "thatgiftassqty" });
				getView().setEnable(false, index, new String[] { "thatgiftexcprice" });
				getView().setEnable(false, index, new String[] { "typeingroup" });
				this.setValue("isthatcycleaccount", false, index);
				this.setValue("typebetgroup", null, index);

				DynamicObject promotionNo = (DynamicObject) this.getModel().getValue("promotiongroupno", index);
				DynamicObject ladderNo = (DynamicObject) this.getModel().getValue("ladderno", index);
				DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
				// Dropping the gift strategy from a main row also empties the products and gift
				// settings of gift rows in the same promotion group (and same ladder unless the
				// type has no ladders), since they no longer have a strategy to serve.
				for (DynamicObject obj : entrys) {
					if (obj.get("rowtype") != null && MAIN_ROW.equalsIgnoreCase(obj.getString("rowtype"))) {
						continue;
					}
					DynamicObject toPromotionNo = obj.getDynamicObject("promotiongroupno");
					DynamicObject toLadderNo = obj.getDynamicObject("ladderno");
					int seq = obj.getInt("seq") - 1;
					if (checkLadderType(laddertype, toPromotionNo, ladderNo, promotionNo, toLadderNo)) {
						setValue("item", null, seq);
						setValue("material", null, seq);
						setValue("unit", null, seq);
						setValue("assunit", null, seq);
						setValue("auxpty", null, seq);
						setValue("typeingroup", null, seq);
						setValue("thatgiftqty", null, seq);
						setValue("thatgiftassqty", null, seq);
						setValue("isthatcycleaccount", null, seq);
						setValue("typebetgroup", null, seq);
						setValue("thatgiftexcprice", null, seq);
					}

				}
			}
		}
		if (list.contains(ZKL_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "discounttate" });
		} else {
			getView().setEnable(false, index, new String[] { "discounttate" });
			getModel().setValue("discounttate", null, index);
		}
		if (list.contains(ZDZKE_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "fixeddisctamount" });
			getView().setEnable(true, index, new String[] { "isfixeddisctcycle" });
		} else {
			getView().setEnable(false, index, new String[] { "fixeddisctamount" });
			getView().setEnable(false, index, new String[] { "isfixeddisctcycle" });
			getModel().setValue("fixeddisctamount", null, index);
			getModel().setValue("isfixeddisctcycle", null, index);
		}
		if (list.contains(DJZKE_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "pricedisctamt" });
			getView().setEnable(true, index, new String[] { "isperpricecycle" });
		} else {
			getView().setEnable(false, index, new String[] { "pricedisctamt" });
			getView().setEnable(false, index, new String[] { "isperpricecycle" });
			getModel().setValue("pricedisctamt", null, index);
			getModel().setValue("isperpricecycle", null, index);
		}
		if (list.contains(ZDZKL_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "totaldiscount" });
		} else {
			getView().setEnable(false, index, new String[] { "totaldiscount" });
			getModel().setValue("totaldiscount", null, index);
		}
		if (list.contains(CXDJ_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "prounitprice" });
			getView().setEnable(true, index, new String[] { "ispropricecycle" });
		} else {
			getView().setEnable(false, index, new String[] { "prounitprice" });
			getView().setEnable(false, index, new String[] { "ispropricecycle" });
			getModel().setValue("prounitprice", null, index);
			getModel().setValue("ispropricecycle", null, index);
		}
	}

	/**
	 * True when two rows share the promotion group and either the type has no ladders or both rows
	 * share the ladder. A null ladder type always gives false.
	 */
	private boolean checkLadderType(String laddertype, DynamicObject toPromotionNo, DynamicObject ladderNo,
			DynamicObject promotionNo, DynamicObject toLadderNo) {
		if (laddertype == null
				|| DynamicObjectUtils.getPkValue(toPromotionNo) != DynamicObjectUtils.getPkValue(promotionNo))
			return false;
		if (!laddertype.equals(NOLADDER)) {
			if (laddertype.equals(NOLADDER)
					|| DynamicObjectUtils.getPkValue(ladderNo) != DynamicObjectUtils.getPkValue(toLadderNo))
				return false;
		}
		return true;
	}

	/**
	 * Only switches editability from the selected strategies; values are left as they are. With no
	 * strategy every strategy field is disabled.
	 */
	private void StrategyControlEnable(int index) {
		DynamicObjectCollection strategis = (DynamicObjectCollection) this.getModel().getValue("prostrategy", index);
		if (strategis == null || strategis.size() == 0) {
			getView().setEnable(false, index, strategyControlFieds);
			return;
		}
		// Rows are grouped by strategy number only to get the set of selected numbers. Duplicates
		// collapse into one key.
		Map<String, List<DynamicObject>> map = strategis.stream()
				.collect(Collectors.groupingBy(a -> a.getDynamicObject(1).getString("number")));
		Set<String> set = map.keySet();
		if (set.contains(BPZS_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "thisgiftqty", "iscycleaccount" });
		} else {
			getView().setEnable(false, index, new String[] { "thisgiftqty", "iscycleaccount" });
		}
		if (set.contains(ZDPZS_STRATEGY)) {
			String rowtype = (String) this.getModel().getValue("rowtype", index);
			// A ZDPZS main row only opens its cycle and between-group fields. Its gift quantity
			// fields keep whatever state they had before.
			if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(GIFT_ROW)) {
				getView().setEnable(true, index, new String[] { "typeingroup", "thatgiftqty", "thatgiftexcprice",
						"isthatcycleaccount", "typebetgroup" });
			} else if (!rowtype.isEmpty() && rowtype.equalsIgnoreCase(MAIN_ROW)) {
				getView().setEnable(true, index, new String[] { "isthatcycleaccount", "typebetgroup" });
			}
		} else {
			getView().setEnable(false, index, new String[] { "typeingroup", "thatgiftqty", "thatgiftexcprice",
					"isthatcycleaccount", "typebetgroup" });
		}
		if (set.contains(ZKL_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "discounttate" });
		} else {
			getView().setEnable(false, index, new String[] { "discounttate" });
		}
		if (set.contains(ZDZKE_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "fixeddisctamount", "isfixeddisctcycle" });
		} else {
			getView().setEnable(false, index, new String[] { "fixeddisctamount", "isfixeddisctcycle" });
		}
		if (set.contains(DJZKE_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "pricedisctamt", "isperpricecycle" });
		} else {
			getView().setEnable(false, index, new String[] { "pricedisctamt", "isperpricecycle" });
		}
		if (set.contains(ZDZKL_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "totaldiscount" });
		} else {
			getView().setEnable(false, index, new String[] { "totaldiscount" });
		}
		if (set.contains(CXDJ_STRATEGY)) {
			getView().setEnable(true, index, new String[] { "prounitprice", "ispropricecycle" });
		} else {
			getView().setEnable(false, index, new String[] { "prounitprice", "ispropricecycle" });
		}
	}

	/**
	 * A new promotion type invalidates every entry, so rules, order scope and exception rows are
	 * cleared. Sales scope is kept when the page comes from JXS, as isFromJXS reports. Visibility
	 * is then re-derived for the new type, and the cleared grids are refreshed.
	 */
	private void changedpromotetype() {
		this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
		this.getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry").clear();
		if(!JXSPageEntryTagHelp.isFromJXS(this)) {
			this.getModel().getDataEntity(true).getDynamicObjectCollection("salescopeentry").clear();
			this.getView().updateView("salescopeentry");
		}
		this.getModel().getDataEntity(true).getDynamicObjectCollection("exceptionentry").clear();
		this.rulesByPromotionType();
		this.getView().updateView("orderscopeentry");
		this.getView().updateView("exceptionentry");
		this.getView().updateView("entryentity");
	}

	/**
	 * Re-derives the form layout from the promotion type. Entry operations are enabled only with a
	 * type. Columns are first made visible, then link A hides org, customer and material columns
	 * and requires a sale channel. Link B requires a sale org and hides item and channel columns.
	 * Link C requires a sale org and hides material, sale channel and customer columns. Per-field
	 * settings, the "tablw" tab and the gift and ladder buttons follow.
	 */
	public void rulesByPromotionType() {
		DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
		if (promotetype == null) {
			getView().setEnable(false, entryops);
		} else {
			getView().setEnable(true, entryops);
		}
		this.getView().setVisible(true, changePromotionFields);
		this.getView().setVisible(true, strategyControlFieds);
		if (null != promotetype && null != promotetype.get("promlink")) {
			String promlink = promotetype.getString("promlink");
			// 促销类型进行显隐
			this.getView().setVisible(true, new String[] { "saleorg", "customer", "customerclass" });
			this.getView().setVisible(true, new String[] { "salechannel", "orderchannel", "channelclass" });
			this.getView().setVisible(true, new String[] { "exceptionitem", "exceptionmaterial" });
			this.getView().setVisible(true,
					new String[] { "material", "materialgroup", "item", "itemclass", "itemmodule", "materialmodule", "excitemmodule",
							"excmaterialmodule", "itemnumber", "itemclassnumber", "materialgroupnumber", "materialnumber" });
			switch (promlink) {
			case "A":
				getView().setEnable(false,
						new String[] { "exceptionmaterial", "material", "materialgroup", "materialmodule", "excmaterialmodule",
								"materialgroupnumber", "materialnumber", "excmaterialnumber" });
				getView().setVisible(false, new String[] { "materialmodule", "saleorg", "customer", "customerclass" , "excmaterialmodule" , "exceptionmaterial"
						, "materialgroupnumber", "materialnumber", "excmaterialnumber" });
				setMustInput("salechannel", true);
				break;
			case "B":
				setMustInput("saleorg", true);
				getView().setEnable(false,
						new String[] { "exceptionitem", "item", "itemclass", "itemmodule",  "excitemmodule" , "itemclassnumber", "itemnumber", "excitemnumber" });
				getView().setVisible(false,
						new String[] { "itemmodule", "salechannel" ,"orderchannel", "channelclass", "excitemmodule", "exceptionitem"
								, "itemclassnumber", "itemnumber", "excitemnumber" });
				break;
			case "C":
				setMustInput("saleorg", true);
				getView().setEnable(false, new String[] { 
						"exceptionmaterial", "material", "materialgroup", "materialmodule", "excmaterialmodule", "materialgroupnumber", "materialnumber", "excmaterialnumber" });
				getView().setVisible(false, new String[] { "materialmodule", "salechannel", "customer", "customerclass" , "excmaterialmodule" , "exceptionmaterial"
						, "materialgroupnumber", "materialnumber", "excmaterialnumber" });
				break;
			default:
				break;
			}
		}
		// Per-field settings: require adds "*" to the column header, a false ishide hides the
		// column, and a false isedit locks it. When an item, material, class or group column is
		// hidden, its module and number companions are hidden with it.
		if (null != promotetype) {
			DynamicObjectCollection entrys = OcdpmPromotePolicyHelper
					.queryFilterRulesSetting(promotetype.getLong("id"));
			EntryGrid grid = this.getView().getControl("entryentity");
			for (DynamicObject obj : entrys) {
				String key = obj.getString("fieldkey");
				String name = obj.getString("fieldname");
				if (obj.getBoolean("require"))
					grid.setColumnProperty(key, "header", new LocaleString(name + "*"));
				boolean ishide = obj.getBoolean("ishide");
				if (!ishide)
					this.getView().setVisible(false, new String[] { key });
				if (!obj.getBoolean("isedit")) {
					this.getView().setEnable(false, new String[] { key });
				}
				if (key.equalsIgnoreCase("item") && !ishide) {
					this.getView().setVisible(false, new String[] { "itemmodule", "itemnumber" });
				} else if (key.equalsIgnoreCase("material") && !ishide) {
					this.getView().setVisible(false, new String[] { "materialmodule", "materialnumber" });
				} else if (key.equalsIgnoreCase("itemclass") && !ishide) {
					this.getView().setVisible(false, new String[] { "itemclassnumber" });
				} else if (key.equalsIgnoreCase("materialgroup") && !ishide) {
					this.getView().setVisible(false, new String[] { "materialgroupnumber" });
				}
			}
		}
		if (null != promotetype) {
			DynamicObject promobject = promotetype.getDynamicObject("promobject");
			if (null != promobject && (promobject.getString("number").equalsIgnoreCase(ZD_OBJECT)
					|| promobject.getString("number").equalsIgnoreCase(ZDCPZH_OBJECT))) {
					this.getView().setVisible(false, new String[] { "tablw" });
			} else {
				this.getView().setVisible(true, new String[] { "tablw" });
			}
		}
		if (null != promotetype) {
			boolean isgiftadd = false;
			DynamicObjectCollection dc = promotetype.getDynamicObjectCollection("promstrategy");
			for (DynamicObject dobj : dc) {
				// The gift-row button appears only when the type offers the ZDPZS strategy, which
				// gift rows depend on.
				if (dobj.getDynamicObject(1).get("number").equals(ZDPZS_STRATEGY)) {
					isgiftadd = true;
					break;
				}
			}
			if (!isgiftadd) {
				getView().setVisible(false, new String[] { "addgiftrow" });
			} else {
				getView().setVisible(true, new String[] { "addgiftrow" });
			}
		}
		// Ladder rows make no sense for a type without ladders, so the ladder button is hidden for
		// NOLADDER types. It is shown in every other case, including when no type is set.
		if (null != promotetype && null != promotetype.get("laddertype")&&promotetype.get("laddertype").equals(NOLADDER)) {
				getView().setVisible(false, new String[] { "addladderrow" });
		} else {
				getView().setVisible(true, new String[] { "addladderrow" });
		}

	}

	/**
	 * Registers this plugin on each lookup control. The cast fails for any key that is not a
	 * base-data field.
	 */
	public void addF7Listeners(String[] f7Keys) {
		for (String key : f7Keys) {
			BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl(key);
			basedataEdit.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent arg) {
		String key = arg.getProperty().getName();
		QFilter qFilter = null;
		switch (key) {
		case "pggroupno":
			qFilter = filterGroup(arg.getRow());
			break;
		case "item":
		case "exceptionitem":
			qFilter = filterItem(arg.getRow());
			break;
		case "unit":
			qFilter = filterUnit(arg);
			break;
		case "itemclass":
			qFilter = filterItemclass();
			break;
		case "material":
			qFilter = filterMaterial(arg.getRow());
			break;
		case "saleorg":
			qFilter = filterSaleOrg(arg.getRow());
			break;
		case "prostrategy":
			qFilter = filterProstrategy(arg.getRow());
			break;
		case "orderchannel":
			qFilter = filterOrderChannel(arg.getRow());
			break;
		case "salechannel":
			qFilter = filterSaleChannel(arg.getRow());
			break;
		case "channelclass":
			qFilter = filterOrderChannelClass();
			break;
		case "customer":
			qFilter = filterCustomer(arg.getRow());
			break;
		case "promotetype":
			break;
		}
		ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
		if (qFilter != null) {
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	/**
	 * Limits the units to those that QueryUtil returns for the item's material and base unit. A
	 * missing material is passed as 0. Rows without an item get no unit filter.
	 */
	private QFilter filterUnit(BeforeF7SelectEvent e) {
		Object itemId = this.getEntryF7PKValue("entryentity", "item", e.getRow());
		if (itemId != null) {
			Object materialId = this.getEntryF7PKValue("entryentity", "material", e.getRow());
			DynamicObject item = getF7Value("item", e.getRow());
			Object baseUnitId = item.getDynamicObject("baseunit").getPkValue();
			List<Long> fixconunitlist = QueryUtil.getAssistMUListResult(
					materialId == null ? 0L : Long.valueOf(materialId.toString()),
					Long.valueOf(baseUnitId.toString()), "1");
			return new QFilter("id", "in", fixconunitlist);
		}
		return null;
	}

	/**
	 * Item classes are filtered by ItemClassUtil from the type's link and the sale channels in
	 * scope. The promotion type is assumed to be set.
	 */
	private QFilter filterItemclass() {
		DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
		String promlink = promotetype.getString("promlink");
		return ItemClassUtil.getItemClassFilter(promlink, getSaleChannelIds());
	}

	/**
	 * A type without a link gets the "1 = -1" filter, which matches nothing. So does a
	 * channel-to-channel link with no sale channels in scope. Pages from JXS offer class type "B"
	 * within the scoped sale channels; others offer audited, enabled classes not of type "B".
	 * Classes already used in order scope are excluded.
	 */
	private QFilter filterOrderChannelClass() {
		DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
		String promlink = promotetype.getString("promlink");
		List<Long> saleChannelIds = getSaleChannelIds();
		QFilter qf;
		if (promlink == null || promlink.isEmpty())
			return new QFilter("1", "=", -1);
		else if (promlink.equals(CHANNELTOCHANNEL)) {
			if (saleChannelIds == null || saleChannelIds.isEmpty())
				return new QFilter("1", "=", -1);
		}
		qf = new QFilter("1", "=", 1);
		if(JXSPageEntryTagHelp.isFromJXS(this)) {
			qf = new QFilter("classstype", "=", "B");
			qf.and(new QFilter("salechannel", "in", saleChannelIds));
		}else {
			qf = new QFilter("status", "=", "C");
			qf.and(new QFilter("enable", "=", "1"));
			qf = qf.and(new QFilter("classstype", "!=", "B"));
		}
		Set<Long> socids = getExistsOrdChannel("channelclass");
		if (!socids.isEmpty())
			qf = qf.and(new QFilter("id", "not in", socids));
		return qf;
	}

	/**
	 * Collects the sale channel id of each sales scope row, skipping rows without a channel.
	 */
	private List<Long> getSaleChannelIds() {
		DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("salescopeentry");
		List<Long> ids = new ArrayList<Long>(coll.size());
		for (DynamicObject obj : coll) {
			if (obj == null || obj.getDynamicObject("salechannel") == null)
				continue;
			ids.add((Long) obj.getDynamicObject("salechannel").getPkValue());
		}
		return ids;
	}

	/**
	 * Customers can be chosen only after the sales scope has rows. Otherwise the "1 = 0" filter
	 * matches nothing.
	 */
	private QFilter filterCustomer(int row) {

		DynamicObjectCollection sales = getModel().getEntryEntity("salescopeentry");
		if (sales != null && sales.size() != 0) {
			QFilter q = new QFilter("1", "=", 1);
			q = q.and("status", "=", "C").and("enable", "=", "1");
			return q;
		}
		return new QFilter("1", "=", 0);
	}

	/**
	 * Without a header org no channel is offered. Otherwise the channels come from the base-data
	 * filter for that org.
	 */
	private QFilter filterSaleChannel(int row) {
		DynamicObject org = (DynamicObject) getModel().getValue("org");
		if (org == null) {
			return new QFilter("1", "=", 0);
		}
		QFilter q = new QFilter("1", "=", 1);
		QFilter idFilter = BaseDataServiceHelper.getBaseDataFilter("ocdbd_channel", (Long) org.getPkValue());
		q = q.and(idFilter);
		return q;
	}

	/**
	 * Offers order channels authorised for the scoped sale orgs and channels, both collected into
	 * one id list. Channel-to-channel links match the authorisation's sale channel with supply
	 * relation "B"; other links match its sale org with "A". Channels already in order scope are
	 * skipped. With no candidates, the "1 = 0" filter matches nothing.
	 */
	private QFilter filterOrderChannel(int row) {
		DynamicObjectCollection orgs = getModel().getEntryEntity("salescopeentry");
		if (orgs == null || orgs.size() == 0) {
			return new QFilter("1", "=", 0);
		}
		QFilter q = new QFilter("1", "=", 0);
		ArrayList<Object> orgids = new ArrayList<>();
		for (DynamicObject obj : orgs) {
			DynamicObject saleorg = obj.getDynamicObject("saleorg");
			DynamicObject salechannel = obj.getDynamicObject("salechannel");
			if (null != saleorg)
				orgids.add(DynamicObjectUtils.getPkValue(saleorg));
			if (null != salechannel)
				orgids.add(DynamicObjectUtils.getPkValue(salechannel));
		}
		if (orgids.isEmpty()) {
			return q;
		} else {
			String proLink = ((DynamicObject) getModel().getValue("promotetype")).getString("promlink");
			DynamicObject[] relates = null;
			List<DynamicObject> relateList = null;
			if (proLink.equalsIgnoreCase(CHANNELTOCHANNEL)) {
				relates = BusinessDataServiceHelper.load(OCDBD_CHANNEL_AUTHORIZE, "orderchannel,salechannel,saleorg",
						new QFilter("salechannel.id", "in", orgids.toArray()).and("enable", "=", "1")
								.and("supplyrelation", "=", "B").toArray());
				relateList = new ArrayList<DynamicObject>(Arrays.asList(relates)).stream()
						.filter(a -> a.get("salechannel") != null).collect(Collectors.toList());
			} else {
				relates = BusinessDataServiceHelper.load(OCDBD_CHANNEL_AUTHORIZE, "orderchannel,salechannel,saleorg",
						new QFilter("saleorg.id", "in", orgids.toArray()).and("enable", "=", "1")
								.and("supplyrelation", "=", "A").toArray());
				relateList = new ArrayList<DynamicObject>(Arrays.asList(relates)).stream()
						.filter(a -> a.get("saleorg") != null).collect(Collectors.toList());
			}
			Set<Long> socids = getExistsOrdChannel("orderchannel");
			LinkedList<Object> ids = new LinkedList<Object>();
			for (DynamicObject obj : relateList) {
				DynamicObject orderchannel = obj.getDynamicObject("orderchannel");
				long orderChannelId = DynamicObjectUtils.getPkValue(orderchannel);
				if (null == orderchannel || socids.contains(orderChannelId))
					continue;
				ids.add(orderChannelId);
			}
			if (!ids.isEmpty()) {
				q = new QFilter("1", "=", 1);
				q = q.and(new QFilter("id", "in", ids)).and("enable", "=", "1");
			}
			return q;
		}
	}

	/**
	 * Collects the ids held by the named field across order scope rows. The lookup filters use the
	 * result to exclude already chosen entries.
	 */
	private Set<Long> getExistsOrdChannel(String propName) {
		DynamicObjectCollection coll = getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry");
		Set<Long> ids = new HashSet<Long>();
		if (coll == null || coll.isEmpty())
			return ids;
		for (DynamicObject obj : coll) {
			DynamicObject oc = obj.getDynamicObject(propName);
			if (oc == null)
				continue;
			ids.add(DynamicObjectUtils.getPkValue(oc));
		}
		return ids;
	}

	/**
	 * Limits strategy choices to the numbers offered by the promotion type, in status "C". Without
	 * a type the list is unfiltered.
	 */
	private QFilter filterProstrategy(int row) {
		QFilter q1 = new QFilter("1", "=", 1);
		DynamicObject promotetype = (DynamicObject) this.getModel().getValue("promotetype");
		if (null != promotetype) {
			DynamicObjectCollection dc = promotetype.getDynamicObjectCollection("promstrategy");
			LinkedList<Object> nums = new LinkedList<Object>();
			for (DynamicObject dobj : dc) {
				nums.add(dobj.getDynamicObject(1).get("number"));
			}
			q1 = q1.and(new QFilter("number", "in", nums)).and(new QFilter("status", "=", "C"));
		}
		return q1;
	}

	private QFilter filterSaleOrg(int row) {
		QFilter q1 = new QFilter("1", "=", 1);
		// The header org must be set. Audited status is required only when it has an id.
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		Object orgid = org.get("id");
		if (null != orgid) {
			q1 = q1.and(new QFilter("status", "=", "C"));
		}
		return q1;
	}

	/**
	 * Without a header org no material is offered. Otherwise only audited, enabled materials are
	 * listed.
	 */
	private QFilter filterMaterial(int row) {
		QFilter q1 = new QFilter("1", "=", 1);
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			return new QFilter("1", "=", 0);
		}
		Object orgid = org.get("id");
		if (null != orgid) {
			q1 = q1.and(new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1")));
		}
		return q1;
	}

	/**
	 * For links "B" and "C", items are limited to the base-data filter for the sales orgs in
	 * scope, excluding goodsbelong "1". Other links use the channel of the first scope row, and
	 * are unfiltered when there is none.
	 */
	private QFilter filterItem(int row) {
		QFilter qf = new QFilter("1", "=", 1);
		DynamicObject promoteType = this.getModel().getDataEntity().getDynamicObject("promotetype");
		String promlink = promoteType.getString("promlink");
		if (promlink.equals(CHANNELTOSCM) || promlink.equals(SCM)) {
			DynamicObjectCollection coll = this.getModel().getDataEntity().getDynamicObjectCollection("salescopeentry");
			// Every sales scope row is expected to have a sale org, since its id is read directly.
			List<Long> saleOrgIds = coll.stream().map(p -> p.getDynamicObject("saleorg").getLong("id"))
					.collect(Collectors.toList());
			qf = BaseDataServiceHelper.getBaseDataFilter(OCC_ITEMINFO, saleOrgIds, true);
			if(qf != null) {
				qf = qf.and(new QFilter("goodsbelong",  "!=",  "1"));
			}else {
				qf = new QFilter("goodsbelong",  "!=",  "1");
			}
		} else {
			// Only the first sales scope row's channel is used. Without such a row the "1 = 1"
			// filter is returned, which filters nothing.
			if(this.getRowInfo("salescopeentry", 0)  != null) {
				Object channelid = this.getEntryF7PKValue("salescopeentry", "salechannel", 0);
				qf = ItemNSaleControlUtil.getMyItemFilter((Long) channelid, false);				
			}
		}
		return qf;
	}

	/**
	 * Main rows may pick only product group numbers starting with "P", and gift rows only those
	 * starting with "G". Rows without a type are unfiltered.
	 */
	private QFilter filterGroup(int row) {
		QFilter q1 = new QFilter("1", "=", 1);
		Object rowtype = this.getModel().getValue("rowtype", row);
		if (null != rowtype && rowtype.equals(MAIN_ROW))
			q1 = q1.and(new QFilter("number", "like", "P%"));
		else if (null != rowtype && rowtype.equals(GIFT_ROW))
			q1 = q1.and(new QFilter("number", "like", "G%"));
		return q1;
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		// A new bill starts with empty entries, keeping sales scope rows for pages from JXS, and
		// defaults the header to today. Entry operations stay disabled until a promotion type is
		// chosen.
		this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").clear();
		this.getModel().getDataEntity(true).getDynamicObjectCollection("orderscopeentry").clear();
		if(!JXSPageEntryTagHelp.isFromJXS(this))
			this.getModel().getDataEntity(true).getDynamicObjectCollection("salescopeentry").clear();
		this.getModel().getDataEntity(true).getDynamicObjectCollection("exceptionentry").clear();
		setDefaultBizDateForHead();
		this.getView().setEnable(false, entryops);
	}

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		setDefaultBizDateForHead();
		DynamicObject promotetype = (DynamicObject) getModel().getValue("promotetype");
		if (promotetype != null && promotetype.getString("promlink") != null) {
			String promlink = promotetype.getString("promlink");
			String ladderType = promotetype.getString("laddertype");
			DynamicObject promoteObject = promotetype.getDynamicObject("promobject");
			EntryGrid grid;
			// Assumes a type with a link also has a ladder type. Without ladders the ladder button
			// is hidden.
			if (ladderType.equalsIgnoreCase(NOLADDER))
				getView().setVisible(false, new String[] { "addladderrow" });
			DynamicObjectCollection prostrategis = promotetype.getDynamicObjectCollection("promstrategy");
			Map<String, List<DynamicObject>> strategisMap = prostrategis.stream()
					.collect(Collectors.groupingBy(a -> a.getDynamicObject(1).getString("number")));
			if (!strategisMap.containsKey(ZDPZS_STRATEGY)) {
				getView().setVisible(false, new String[] { "addgiftrow" });
			}
			// 促销类型进行显隐
			switch (promlink) {
			case "A":
				getView().setVisible(false, new String[] { "materialmodule", "saleorg", "customer", "customerclass" , "excmaterialmodule" , "exceptionmaterial"
						, "materialgroupnumber", "materialnumber", "excmaterialnumber" });
				break;
			case "B":
				getView().setVisible(false,new String[] { "itemmodule", "salechannel" ,"orderchannel", "channelclass", "excitemmodule", "exceptionitem" 
						, "itemclassnumber", "itemnumber", "excitemnumber" });
				break;
			case "C":
				getView().setVisible(false, new String[] { "materialmodule", "salechannel" ,  "customer",  "customerclass" ,  "excmaterialmodule",  "exceptionmaterial"
						, "materialgroupnumber", "materialnumber", "excmaterialnumber"});
				break;
			default:
				break;
			}
			// 字段显隐控制
			DynamicObjectCollection entrys = OcdpmPromotePolicyHelper
					.queryFilterRulesSetting(promotetype.getLong("id"));
			grid = this.getView().getControl("entryentity");
			for (DynamicObject obj : entrys) {
				String key = obj.getString("fieldkey");
				String name = obj.getString("fieldname");
				if (obj.getBoolean("require"))
					grid.setColumnProperty(key, "header", new LocaleString(name + "*"));
				boolean ishide = obj.getBoolean("ishide");
				if (!ishide)
					this.getView().setVisible(false, new String[] { key });
				if (!obj.getBoolean("isedit")) {
					this.getView().setEnable(false, new String[] { key });
				}
				// 相关物料编码
				if (key.equalsIgnoreCase("item") && !ishide) {
					this.getView().setVisible(false, new String[] { "itemmodule", "itemnumber" });
				} else if (key.equalsIgnoreCase("material") && !ishide) {
					this.getView().setVisible(false, new String[] { "materialmodule", "materialnumber" });
				} else if (key.equalsIgnoreCase("itemclass") && !ishide) {
					this.getView().setVisible(false, new String[] { "itemclassnumber" });
				} else if (key.equalsIgnoreCase("materialgroup") && !ishide) {
					this.getView().setVisible(false, new String[] { "materialgroupnumber" });
				}
			}
			boolean isHaveMutiple = prostrategis.size() > 1;
			DynamicObjectCollection rules = getModel().getEntryEntity("entryentity");
			for (DynamicObject row : rules) {
				String rowType = row.getString("rowtype");
				// A row without a row type ends the whole pass, so later rows keep their default
				// enablement.
				if (rowType == null)
					return;
				int index = row.getInt("seq") - 1;
				if (GIFT_ROW.equalsIgnoreCase(rowType)) {
					getView().setEnable(false, index, giftUnableFields);
				} else if (MAIN_ROW.equalsIgnoreCase(rowType)) {
					if (promoteObject != null && 
						  (		promoteObject.getString("number").equalsIgnoreCase(RYCPZH_OBJECT) ||
								DP_OBJECT.equalsIgnoreCase(promoteObject.getString("number")) ||
								ZD_OBJECT.equalsIgnoreCase(promoteObject.getString("number"))
						  )
					)
						getView().setEnable(false, index, new String[] { "pggroupno" });
					if (promoteObject != null && ZD_OBJECT.equalsIgnoreCase(promoteObject.getString("number"))) {
						getView().setEnable(false, index,
								new String[] { "item", "itemclass", "material", "materialgroup", "auxpty", "unit" });
					}
					// The strategy column is editable only when the type offers more than one
					// strategy.
					getView().setEnable(isHaveMutiple, index, new String[] { "prostrategy" });
				}
				promoteStrategyControl(index);
			}
		}
	}

	private void setDefaultBizDateForHead() {
		DynamicObject obj = getModel().getDataEntity();
		// Only an unsaved bill, with primary key 0, gets today's default period. For loaded bills
		// the call from afterBindData does nothing.
		if (DynamicObjectUtils.getPkValue(obj) == 0) {
			long current = System.currentTimeMillis();
			// Adding the raw zone offset gives the local clock time; integer division drops its
			// time of day, and subtracting the offset again gives local midnight as an instant.
			// With a +8 hour offset, 05:00 local (21:00 UTC the day before) gives 00:00 local of
			// the same local day.
			long startOfDay = (current + TimeZone.getDefault().getRawOffset()) / 86400000L * 86400000L
					- TimeZone.getDefault().getRawOffset();
			// One day minus one second after startOfDay, i.e. 23:59:59 of the same local day.
			long endOfDay = startOfDay + 24 * 60 * 60 * 1000 - 1000;
			getModel().setValue("effectivedate", new Date(startOfDay));
			getModel().setValue("expirationdate", new Date(endOfDay));
		}
	}

	/**
	 * With neither class nor group, DP and RYCPZH objects clear the units, and unit, assisting
	 * unit and auxiliary property are reopened. Choosing a class or group clears all three. DP and
	 * RYCPZH objects then keep the units editable and lock only the auxiliary property; other
	 * objects lock all three.
	 */
	private void changedMaterialGroupOrItemClass(int index) {
		DynamicObject itemclass = (DynamicObject) this.getModel().getValue("itemclass", index);
		DynamicObject materialgroup = (DynamicObject) this.getModel().getValue("materialgroup", index);
		if (null == itemclass && null == materialgroup) {
			if (isEnableUnit()) {
				this.getModel().setValue("unit", null, index);
				this.getModel().setValue("assunit", null, index);
			}
			getView().setEnable(true, index, new String[] { "unit", "assunit", "auxpty" });
		}else {
			getModel().setValue("unit", null, index);
			getModel().setValue("assunit", null, index);
			getModel().setValue("auxpty", null, index);
			if(isEnableUnit())
				getView().setEnable(false, index, new String[] {"auxpty" });
			else
				getView().setEnable(false, index, new String[] { "unit", "assunit" , "auxpty"});
		}
		

	}

	/**
	 * True only for the DP and RYCPZH promotion objects. False when no type or object is set.
	 */
	private boolean isEnableUnit() {
		DynamicObject promoteType = (DynamicObject) getModel().getValue("promotetype");
		DynamicObject promobject = promoteType == null ? null : promoteType.getDynamicObject("promobject");
		return promobject != null && 
				(DP_OBJECT.equalsIgnoreCase(promobject.getString("number")) || 
						RYCPZH_OBJECT.equalsIgnoreCase(promobject.getString("number")));
	}

}
