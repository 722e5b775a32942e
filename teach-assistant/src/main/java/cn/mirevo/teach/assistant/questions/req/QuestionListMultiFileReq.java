/*
 * Pairs a question list query with an optional uploaded image and checks that image. The extension
 * must be in a fixed set, the size at most 4 MB, and the width and height each from 100 to 4096
 * pixels. Failures surface either as IllegalArgumentException or as a parameter-error
 * BusinessException.
 */
package cn.mirevo.teach.assistant.questions.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import lombok.Data;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.Objects;
import java.util.Set;

import javax.imageio.ImageIO;

import org.springframework.web.multipart.MultipartFile;

@Data
public class QuestionListMultiFileReq {

    private QuestionListQuery req;

    private MultipartFile file;

    private static final Set<String> availableImgFormat = Sets.newHashSet("PNG","JPG","JPEG","BMP",
            "GIF","WEBP","TIFF","PPM");
    /*
    校验图片格式、大小和宽高
     */
    public void validate() {
        // A missing or empty file skips every check, so the request is valid without an image.
        if (Objects.nonNull(file) && !file.isEmpty()) {
            int width;
            int height;
            boolean widthInRange;
            try {
                String fileName = file.getOriginalFilename();
                // The last dot is used, so "a.b.png" gives "png".
                int index = fileName.lastIndexOf(".");
                Preconditions.checkArgument(index != -1, "文件格式不正确");
                String suffix = fileName.substring(index + 1);
                // 校验格式
                Preconditions.checkArgument(availableImgFormat.contains(suffix.toUpperCase()),
                        "图片格式必须是png,jpg,jpeg,bmp,gif,webp,tiff,ppm");
                // 4 * 1024 * 1024 = 4194304 bytes.
                Preconditions.checkArgument(file.getSize() <= 4 * 1024 * 1024, "图片不能大于4M");
                BufferedImage image;
                try (InputStream inputStream = file.getInputStream()) {
                    // ImageIO.read returns null when no reader recognises the data, so getWidth
                    // below then throws and reaches the catch.
                    image = ImageIO.read(inputStream);
                }

                width = image.getWidth();
                height = image.getHeight();
                widthInRange = width >= 100 && width <= 4096;
            } catch (Exception e) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "图片读取异常");
            }
            // These checks sit outside the try, so their own messages reach the caller.
            Preconditions.checkArgument(widthInRange,"图片宽度需要大于等于100像素，小于等于4096像素");
            Preconditions.checkArgument(height >= 100 && height <= 4096,
                    "图片长度需要大于等于100像素，小于等于4096像素");
        }
    }
}
