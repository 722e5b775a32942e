/*
 * Stand-in for the Aliyun image search SDK client (com.aliyun.imagesearch20201214.Client), whose
 * uploads go through Aliyun's own hosts and cannot be had here. It keeps the pictures added to
 * each image search instance in memory and answers a search by picture with the pictures whose
 * content matches: both pictures are decoded and scaled to a 32 x 32 grey thumbnail, which must
 * agree pixel by pixel within a small tolerance (pictures that cannot be decoded match only on
 * identical bytes). Category and the filter string on the int/str attributes narrow the matches.
 */
package com.aliyun.imagesearch20201214;

import com.aliyun.imagesearch20201214.models.AddImageAdvanceRequest;
import com.aliyun.imagesearch20201214.models.AddImageResponse;
import com.aliyun.imagesearch20201214.models.DeleteImageRequest;
import com.aliyun.imagesearch20201214.models.DeleteImageResponse;
import com.aliyun.imagesearch20201214.models.SearchImageByPicAdvanceRequest;
import com.aliyun.imagesearch20201214.models.SearchImageByPicResponse;
import com.aliyun.imagesearch20201214.models.SearchImageByPicResponseBody;
import com.aliyun.imagesearch20201214.models.SearchImageByPicResponseBody.SearchImageByPicResponseBodyAuctions;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teautil.models.RuntimeOptions;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class Client {

    /** side of the grey thumbnail two pictures are compared on */
    private static final int THUMB = 32;
    /**
     * largest grey difference (0..255) of a thumbnail pixel between matching pictures: a copy
     * scaled or saved again stays well under it, a picture with one character changed goes over
     */
    private static final double MAX_PIXEL_DIFF = 32;
    private static final int DEFAULT_NUM = 10;
    private static final int MAX_NUM = 100;

    /** instance name -> (product id + picture name -> picture), in the order added */
    private final Map<String, LinkedHashMap<String, Picture>> instances = new HashMap<>();

    public Client(Config config) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("config is required");
        }
    }

    public AddImageResponse addImageAdvance(AddImageAdvanceRequest request, RuntimeOptions runtime) throws Exception {
        require(request.instanceName, "InstanceName");
        require(request.productId, "ProductId");
        require(request.picName, "PicName");
        if (request.picContentObject == null) {
            throw new IllegalArgumentException("PicContent is required");
        }
        Picture picture = new Picture();
        picture.productId = request.productId;
        picture.picName = request.picName;
        picture.categoryId = request.categoryId;
        picture.intAttr = request.intAttr;
        picture.strAttr = request.strAttr;
        picture.strAttr2 = request.strAttr2;
        picture.content = new Content(readAll(request.picContentObject));
        synchronized (instances) {
            LinkedHashMap<String, Picture> pictures = instances.computeIfAbsent(request.instanceName, k -> new LinkedHashMap<>());
            String key = key(picture.productId, picture.picName);
            pictures.remove(key);
            pictures.put(key, picture);
        }
        AddImageResponse response = new AddImageResponse();
        response.statusCode = 200;
        return response;
    }

    public DeleteImageResponse deleteImage(DeleteImageRequest request) throws Exception {
        require(request.instanceName, "InstanceName");
        require(request.productId, "ProductId");
        synchronized (instances) {
            Map<String, Picture> pictures = instances.get(request.instanceName);
            if (pictures != null) {
                Iterator<Picture> it = pictures.values().iterator();
                while (it.hasNext()) {
                    Picture picture = it.next();
                    if (picture.productId.equals(request.productId)
                            && (isBlank(request.picName) || picture.picName.equals(request.picName))) {
                        it.remove();
                    }
                }
            }
        }
        DeleteImageResponse response = new DeleteImageResponse();
        response.statusCode = 200;
        return response;
    }

    public SearchImageByPicResponse searchImageByPicAdvance(SearchImageByPicAdvanceRequest request,
            RuntimeOptions runtime) throws Exception {
        require(request.instanceName, "InstanceName");
        if (request.picContentObject == null) {
            throw new IllegalArgumentException("PicContent is required");
        }
        Condition filter = isBlank(request.filter) ? null : new FilterParser(request.filter).parse();
        int start = request.start == null ? 0 : request.start;
        int num = request.num == null ? DEFAULT_NUM : request.num;
        if (start < 0 || num < 1 || num > MAX_NUM) {
            throw new IllegalArgumentException("Start must be >= 0 and Num between 1 and " + MAX_NUM);
        }
        Content query = new Content(readAll(request.picContentObject));
        List<Picture> candidates;
        synchronized (instances) {
            Map<String, Picture> pictures = instances.get(request.instanceName);
            candidates = pictures == null ? new ArrayList<>() : new ArrayList<>(pictures.values());
        }
        List<SearchImageByPicResponseBodyAuctions> matches = new ArrayList<>();
        for (Picture picture : candidates) {
            if (request.categoryId != null && !request.categoryId.equals(picture.categoryId)) {
                continue;
            }
            if (filter != null && !filter.test(picture)) {
                continue;
            }
            Float score = query.match(picture.content);
            if (score == null) {
                continue;
            }
            SearchImageByPicResponseBodyAuctions auction = new SearchImageByPicResponseBodyAuctions();
            auction.productId = picture.productId;
            auction.score = score;
            auction.intAttr = picture.intAttr;
            auction.strAttr = picture.strAttr;
            auction.strAttr2 = picture.strAttr2;
            matches.add(auction);
        }
        // best first; equal scores keep the order the pictures were added in
        matches.sort(Comparator.comparing((SearchImageByPicResponseBodyAuctions a) -> a.score).reversed());
        SearchImageByPicResponseBody body = new SearchImageByPicResponseBody();
        body.auctions = new ArrayList<>(matches.subList(Math.min(start, matches.size()),
                Math.min(start + num, matches.size())));
        SearchImageByPicResponse response = new SearchImageByPicResponse();
        response.statusCode = 200;
        response.body = body;
        return response;
    }

    private static String key(String productId, String picName) {
        return productId + '\u0000' + picName;
    }

    private static void require(String value, String name) {
        if (isBlank(value)) {
            throw new IllegalArgumentException(name + " is required");
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static class Picture {
        String productId;
        String picName;
        Integer categoryId;
        Integer intAttr;
        String strAttr;
        String strAttr2;
        Content content;
    }

    /** a picture's bytes and, when they decode as an image, its grey thumbnail */
    private static class Content {
        final byte[] bytes;
        final double[] thumb;

        Content(byte[] bytes) {
            this.bytes = bytes;
            this.thumb = thumbnail(bytes);
        }

        /**
         * the score of other against this picture, null when they do not match: identical bytes,
         * or thumbnails whose every pixel differs by at most MAX_PIXEL_DIFF grey levels
         */
        Float match(Content other) {
            if (Arrays.equals(bytes, other.bytes)) {
                return 1f;
            }
            if (thumb == null || other.thumb == null) {
                return null;
            }
            double sum = 0;
            for (int i = 0; i < thumb.length; i++) {
                double diff = Math.abs(thumb[i] - other.thumb[i]);
                if (diff > MAX_PIXEL_DIFF) {
                    return null;
                }
                sum += diff;
            }
            return (float) (1 - sum / thumb.length / 255);
        }

        /** grey levels of the picture scaled to THUMB x THUMB by averaging, transparency on white */
        private static double[] thumbnail(byte[] bytes) {
            BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(bytes));
            } catch (IOException | RuntimeException e) {
                return null;
            }
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            double[] thumb = new double[THUMB * THUMB];
            for (int ty = 0; ty < THUMB; ty++) {
                int y0 = ty * h / THUMB;
                int y1 = Math.max((ty + 1) * h / THUMB, y0 + 1);
                for (int tx = 0; tx < THUMB; tx++) {
                    int x0 = tx * w / THUMB;
                    int x1 = Math.max((tx + 1) * w / THUMB, x0 + 1);
                    double sum = 0;
                    for (int y = y0; y < y1; y++) {
                        for (int x = x0; x < x1; x++) {
                            int argb = image.getRGB(x, y);
                            double alpha = ((argb >>> 24) & 0xff) / 255.0;
                            double grey = 0.299 * ((argb >> 16) & 0xff) + 0.587 * ((argb >> 8) & 0xff)
                                    + 0.114 * (argb & 0xff);
                            sum += grey * alpha + 255 * (1 - alpha);
                        }
                    }
                    thumb[ty * THUMB + tx] = sum / ((y1 - y0) * (x1 - x0));
                }
            }
            return thumb;
        }
    }

    private interface Condition {
        boolean test(Picture picture);
    }

    /**
     * The search filter: comparisons of int_attr, str_attr or str_attr2 with a value (=, !=, >, >=,
     * <, <=; strings in double quotes, = and != only), joined by AND and OR, AND binding first,
     * with parentheses.
     */
    private static class FilterParser {
        private final String text;
        private int pos;

        FilterParser(String text) {
            this.text = text;
        }

        Condition parse() {
            Condition condition = or();
            skipSpaces();
            if (pos != text.length()) {
                throw error();
            }
            return condition;
        }

        private Condition or() {
            Condition left = and();
            while (keyword("OR")) {
                Condition a = left;
                Condition b = and();
                left = p -> a.test(p) || b.test(p);
            }
            return left;
        }

        private Condition and() {
            Condition left = comparison();
            while (keyword("AND")) {
                Condition a = left;
                Condition b = comparison();
                left = p -> a.test(p) && b.test(p);
            }
            return left;
        }

        private Condition comparison() {
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                Condition inner = or();
                skipSpaces();
                if (pos >= text.length() || text.charAt(pos) != ')') {
                    throw error();
                }
                pos++;
                return inner;
            }
            String field = word().toLowerCase(Locale.ROOT);
            String op = operator();
            skipSpaces();
            switch (field) {
                case "int_attr":
                    long number;
                    try {
                        number = Long.parseLong(word());
                    } catch (NumberFormatException e) {
                        throw error();
                    }
                    return p -> p.intAttr != null && compare(Long.compare(p.intAttr, number), op);
                case "str_attr":
                case "str_attr2":
                    if (!"=".equals(op) && !"!=".equals(op)) {
                        throw error();
                    }
                    String value = quoted();
                    boolean first = "str_attr".equals(field);
                    return p -> {
                        String attr = first ? p.strAttr : p.strAttr2;
                        return attr != null && ("=".equals(op) == attr.equals(value));
                    };
                default:
                    throw error();
            }
        }

        private static boolean compare(int c, String op) {
            switch (op) {
                case "=":
                    return c == 0;
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case ">=":
                    return c >= 0;
                case "<":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }

        private boolean keyword(String keyword) {
            skipSpaces();
            int end = pos + keyword.length();
            if (end <= text.length() && text.substring(pos, end).equalsIgnoreCase(keyword)
                    && (end == text.length() || !isWordChar(text.charAt(end)))) {
                pos = end;
                return true;
            }
            return false;
        }

        private String word() {
            skipSpaces();
            int start = pos;
            while (pos < text.length() && isWordChar(text.charAt(pos))) {
                pos++;
            }
            if (start == pos) {
                throw error();
            }
            return text.substring(start, pos);
        }

        private String operator() {
            skipSpaces();
            for (String op : new String[] {"!=", ">=", "<=", "=", ">", "<"}) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw error();
        }

        private String quoted() {
            if (pos >= text.length() || text.charAt(pos) != '"') {
                throw error();
            }
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw error();
            }
            String value = text.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private static boolean isWordChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '-';
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("invalid filter at " + pos + ": " + text);
        }
    }
}
