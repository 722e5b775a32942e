/*
 * Stand-in for the Aliyun image search SDK's search result body: the matching pictures, best
 * first.
 */
package com.aliyun.imagesearch20201214.models;

import java.util.List;

public class SearchImageByPicResponseBody {
    public List<SearchImageByPicResponseBodyAuctions> auctions;

    public List<SearchImageByPicResponseBodyAuctions> getAuctions() {
        return auctions;
    }

    public static class SearchImageByPicResponseBodyAuctions {
        public String productId;
        public Float score;
        public Integer intAttr;
        public String strAttr;
        public String strAttr2;

        public String getProductId() {
            return productId;
        }

        public Float getScore() {
            return score;
        }

        public Integer getIntAttr() {
            return intAttr;
        }

        public String getStrAttr() {
            return strAttr;
        }

        public String getStrAttr2() {
            return strAttr2;
        }
    }
}
