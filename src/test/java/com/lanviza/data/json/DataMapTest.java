package com.lanviza.data.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;

public class DataMapTest {

	@Test
	public void putsNeverThrowAndLeaveOutWhatJsonCannotHold() throws Exception {
		DataMap map = new DataMap("{\"gone\":1}");
		// NaN, infinity, null keys and null values are all left out without throwing; a null value
		// also removes the "gone" key already present.
		map.put("nan", Double.NaN).put("inf", (Object) Double.POSITIVE_INFINITY).put(null, 1L).put(null, true)
				.put("gone", (Object) null).put("map", Collections.singletonMap("k", "v")).put("n", 2);
		assertEquals("{\"map\":{\"k\":\"v\"},\"n\":2}", map.toString());
	}
}
