package kd.occ.ocdpm.common.enums;

/**
 * 促销商品范围类型
 */
public enum PromoteItemEnum {
    /**
     * 商品
     */
    ITEM("1", "ocdbd_iteminfo", "商品"),
    /**
     * 商品类目
     */
    ITEMCLASS("2", "mdr_item_class", "商品类目"),
    /**
     * 品牌
     */
    ITEMBRAND("3", "mdr_item_brand", "品牌"),
    /**
     * 商品标签
     */
    ITEMLABEL("4", "ocdbd_item_label", "商品标签");

    private final String value;
    private final String key;
    private final String description;

    PromoteItemEnum(String value, String key, String description) {
        this.value = value;
        this.key = key;
        this.description = description;
    }

    /**
     * 根据资料标识获取类型值
     * 
     * @param key 资料标识
     * @return 类型值，未知标识为 null
     */
    public static String getTypeValueByKey(String key) {
        for (PromoteItemEnum item : values()) {
            if (item.key.equals(key)) {
                return item.value;
            }
        }
        return null;
    }

    /**
     * 根据类型名称获取类型值
     * 
     * @param description 类型名称（导入模板中的类型列）
     * @return 类型值，未知名称为 null
     */
    public static String getValueByDescription(String description) {
        for (PromoteItemEnum item : values()) {
            if (item.description.equals(description)) {
                return item.value;
            }
        }
        return null;
    }
}
