// Small working replacement of the OCC base module: queries on measure units.
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.occ.ocbase.business.helper.UnitConvertHelper;

public class QueryUtil {
    /**
     * The base unit and every unit with a conversion to or from it (the material's, else general ones). The
     * conversion rows carry no conversion type, so convType ("1", fixed) narrows nothing.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convType) {
        return new ArrayList<>(UnitConvertHelper.getRates(materialId == null ? 0L : materialId, baseUnitId).keySet());
    }
}
