package cn.mirevo.teach.assistant.system.service;

import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传服务
 */
public interface UploadService {
    
    /**
     * 上传文件
     * @param file
     * @return
     */
    String uploadFile(MultipartFile file);
}
