/*
 * Record naming the data fields a series reads; categoryProp prefers x and valueProp prefers y,
 * falling back to itemName or value when blank, e.g. x=" " with itemName="dept" gives "dept".
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public record Encode(
		@JsonProperty("x") String x,
		@JsonProperty("y") String y,
		@JsonProperty("itemName") String itemName,
		@JsonProperty("value") String value
		) {
	
	// 分类字段名：取 x 或 itemName
    public String categoryProp() {
        return StringUtils.isNotBlank(x) ? x : itemName;
    }

    // 值字段名：取 y 或 value
    public String valueProp() {
        return StringUtils.isNotBlank(y) ? y : value;
    }
}
