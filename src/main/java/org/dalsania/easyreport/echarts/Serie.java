/*
 * One chart series as JSON: type, name, field encoding, value-axis index and stack key.
 * pointToRight is true only for yAxisIndex exactly 1, so null, 0 or 2 give false. stacked is false
 * for a null or blank stack.
 */
package org.dalsania.easyreport.echarts;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public record Serie(
		@JsonProperty("type") String type,
		@JsonProperty("name") String name, 
		@JsonProperty("encode") Encode encode,
		@JsonProperty("yAxisIndex") Integer yAxisIndex, 
		@JsonProperty("stack") String stack) {
	
    /**
     * 安全判断是否为右轴（yAxisIndex=1）
     */
    public boolean pointToRight() {
        return yAxisIndex != null && yAxisIndex.equals(1);
    }
    
    /**
     * 判断是否有效堆叠（stack非空且非空白）
     */
    public boolean stacked() {
        return StringUtils.isNotBlank(stack);
    }
}
