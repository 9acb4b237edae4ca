package com.fennodex.fastapplocker.lock;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class PatternCodec {
    /**
     * One digit per cell, so a null list and an empty list both give an empty string.
     */
    public static String encode(List<PatternView.Cell> cellList) {
        if (cellList == null) {
            return "";
        }
        try {
            int size = cellList.size();
            byte[] next = new byte[size];
            for (int i = 0; i < size; i++) {
                PatternView.Cell cell = cellList.get(i);
                // Each cell is stored as one digit: row * 3 + column
                next[i] = (byte) ('0' + (cell.row * 3) + cell.column);
            }
            return new String(next, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Each character is one cell index, so "5" gives row 1, column 2. On any failure, including a
     * null pattern, the cells read so far are returned.
     */
    public static List<PatternView.Cell> decode(String pattern) {
        List<PatternView.Cell> cellList = new ArrayList<>();
        try {
            int i = 0;
            while (i < pattern.length()) {
                int k = i + 1;
                int index = Integer.valueOf(pattern.substring(i, k));
                cellList.add(PatternView.Cell.of(index / 3, index % 3));
                i = k;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cellList;
    }
}
