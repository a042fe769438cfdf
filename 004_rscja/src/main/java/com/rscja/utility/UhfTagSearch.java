/*
 * Binary search over a tag list that must already be sorted by the same byte field in compareBytes
 * order. It returns either the index of an equal tag or the index where the key would be inserted
 * to keep that order. found[0] reports which kind of index was returned, so callers pass a
 * one-element array.
 */
package com.rscja.utility;

import com.rscja.deviceapi.entity.UHFTAGInfo;

import java.util.List;

public final class UhfTagSearch {
	/**
	 * 二分法
	 * @param inventorys 已排序的标签列表
	 * @param key 要查找的标签
	 * @param found 是否查找到
	 * @param method 2, 比较TID; 其他, 比较EPC
	 * @return 默认返回key 存在的索引或应该插入的位置，found为true则是key存在的索引，False则是应该插入的位置
	 */
	public static int binarySearch(final List<UHFTAGInfo> inventorys, UHFTAGInfo key, boolean found[], int method){
		int startIndex = 0;
		int endIndex = inventorys.size();
		if(endIndex == 0){ //first
			found[0] = false;
			return 0;
		}
		endIndex = endIndex - 1;
		int middle = (startIndex + endIndex) / 2;
		int price = 0;
		while(true){
			if(method == 1){
				// A key without the compared bytes returns -1 with found false; every method other
				// than 2 compares EPC.
				if(key.getEpcBytes() == null){
					found[0] = false;
					return -1;
				}
				price = compareBytes(key.getEpcBytes(), inventorys.get(middle).getEpcBytes()); 
			}
			else if(method == 2){ //比较TID部分
				if(key.getTidBytes() == null){
					found[0] = false;
					return -1;
				}
				price = compareBytes(key.getTidBytes(), inventorys.get(middle).getTidBytes()); 
			}
			else{
				if(key.getEpcBytes() == null){
					found[0] = false;
					return -1;
				}
				price = compareBytes(key.getEpcBytes(), inventorys.get(middle).getEpcBytes()); 
			}
			// Only the sign of compareBytes matters. Example: with EPCs [01],[03],[05] and key
			// [04], middle 1 gives >0 so start becomes 2; middle 2 then gives <0 with middle equal
			// to start, returning 2 with found false.
			if(price > 0){ //数据在后面
				if(middle == endIndex){ //middle是末尾位置
					found[0] = false;
					return middle + 1;
				}
				else{
					startIndex = middle + 1;
				}
			}
			else if(price < 0){ //数据在前面
				if(middle == startIndex){
					found[0] = false;
					return middle;
				}
				else{
					endIndex = middle - 1;
				}
			}
			else{
				found[0] = true;
				return middle;
			}
			middle = (startIndex + endIndex) / 2;
		}
	}
	/**
	 * 字节数组比较，按无符号字节逐个比较，前缀相同时较长者为大
	 */
	static private int compareBytes(byte[] newValue, byte[] oldValue){
		int len = newValue.length < oldValue.length ? newValue.length : oldValue.length;
		for(int i = 0; i < len; i++){
			int ch1 = newValue[i] & 0xFF;
			int ch2 = oldValue[i] & 0xFF;
			if (ch1 > ch2){
				return 1;
			}
			else if(ch1 < ch2){
				return -1;
			}
		}
		// When the shared prefix is equal, the longer array sorts later, and the result is ±2
		// instead of ±1.
		if(newValue.length > oldValue.length){
			return 2;
		}
		else if(newValue.length < oldValue.length){
			return -2;
		}
		return 0;
	}
}
