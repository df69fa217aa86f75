// Small working replacement of the OCC base module: quantity conversion between measure units (bd_measureunitconv).
package kd.occ.ocbase.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class UnitConvertHelper {
    /**
     * srcQty in destUnitId, through a unit both convert to (either of them or a third one such as the base unit),
     * rounded to the dest unit's precision; -1 when the units have no conversion.
     */
    public static BigDecimal calculateDestQty(BigDecimal srcQty, long materialId, long srcUnitId, long destUnitId) {
        Map<Long, BigDecimal> destRates = getRates(materialId, destUnitId);
        for (Map.Entry<Long, BigDecimal> srcRate : getRates(materialId, srcUnitId).entrySet()) {
            BigDecimal destRate = destRates.get(srcRate.getKey());
            if (destRate != null) {
                DynamicObject destUnit = BusinessDataServiceHelper.loadSingle(destUnitId, "bd_measureunits");
                int precision = destUnit == null ? 0 : destUnit.getInt("precision");
                BigDecimal qty = srcQty == null ? BigDecimal.ZERO : srcQty;
                return qty.multiply(srcRate.getValue()).divide(destRate, precision, RoundingMode.HALF_UP);
            }
        }
        return BigDecimal.ONE.negate();
    }

    /**
     * Unit id -> how many of that unit one unitId makes: unitId itself (1) and every unit with a conversion row
     * to or from it. Rows of the material come first; general rows (no material) fill in the rest. Also used by
     * QueryUtil.
     */
    public static Map<Long, BigDecimal> getRates(long materialId, long unitId) {
        Map<Long, BigDecimal> rates = new LinkedHashMap<>();
        Map<Long, BigDecimal> general = new LinkedHashMap<>();
        rates.put(unitId, BigDecimal.ONE);
        for (DynamicObject conv : BusinessDataServiceHelper.load("bd_measureunitconv",
                "material,srcunit,desunit,numerator,denominator", null)) {
            long material = DynamicObjectUtils.getPkValue(conv, "material");
            BigDecimal numerator = conv.getBigDecimal("numerator");
            BigDecimal denominator = conv.getBigDecimal("denominator");
            if (material != 0 && material != materialId || numerator.signum() == 0 || denominator.signum() == 0) {
                continue;
            }
            Map<Long, BigDecimal> target = material == 0 ? general : rates;
            // 1 srcunit = numerator / denominator desunit
            if (DynamicObjectUtils.getPkValue(conv, "srcunit") == unitId) {
                target.putIfAbsent(DynamicObjectUtils.getPkValue(conv, "desunit"), numerator.divide(denominator, MathContext.DECIMAL128));
            } else if (DynamicObjectUtils.getPkValue(conv, "desunit") == unitId) {
                target.putIfAbsent(DynamicObjectUtils.getPkValue(conv, "srcunit"), denominator.divide(numerator, MathContext.DECIMAL128));
            }
        }
        general.forEach(rates::putIfAbsent);
        return rates;
    }
}
