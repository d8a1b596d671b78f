/*
 * Checks that EChartsData, parsed from JSON by Jackson, turns its row source into category and
 * series data and picks its title and remark. The read helper lets test JSON use single quotes by
 * turning each one into a double quote before parsing, so test strings cannot contain apostrophes.
 */
package org.dalsania.easyreport.docx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class EChartsDataTest {

    static EChartsData read(String json) throws Exception {
        return new ObjectMapper().readValue(json.replace('\'', '"'), EChartsData.class);
    }

    @Test
    void missingOrNonNumericValuesCountAsZeroAndMissingCategoriesAsEmpty() throws Exception {
        // The rows cover each case: a number, a numeric string, a dash, a row with no 'v', and a
        // last row with no 'k'.
        EChartsData data = read("{'option':{'series':[{'name':'v','encode':{'itemName':'k','value':'v'}}]},"
                + "'source':[{'k':'a','v':2},{'k':'b','v':'3.5'},{'k':'c','v':'-'},{'k':'d'},{'v':1}]}");
        CtData ct = data.buildXChartData();
        assertEquals(List.of("a", "b", "c", "d", ""), ct.categories());
        assertEquals(List.of("v"), ct.seriesNames());
        // Traced per row: 2 stays 2, '3.5' parses to 3.5, '-' and the absent value become 0, and
        // the last row's 1 is kept.
        assertEquals(List.of(2, 3.5, 0, 0, 1), ct.seriesData().getFirst());
    }

    @Test
    void titleAndRemarkFallBackToTheChartsOwn() throws Exception {
        EChartsData fromOption = read("{'title':'t','remark':'r','option':{'@title':'ot','@remark':'or'}}");
        assertEquals("ot", fromOption.title());
        assertEquals("or", fromOption.remark());
        // A blank '@title' and an absent '@remark' both fall back to the top-level title and
        // remark.
        EChartsData own = read("{'title':'t','remark':'r','option':{'@title':' '}}");
        assertEquals("t", own.title());
        assertEquals("r", own.remark());
    }
}
