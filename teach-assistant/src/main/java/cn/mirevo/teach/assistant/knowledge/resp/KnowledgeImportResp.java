package cn.mirevo.teach.assistant.knowledge.resp;

import lombok.Data;

/**
 * 知识点导入结果
 */
@Data
public class KnowledgeImportResp {
    /** 导入结果文件地址 **/
    private String fileUrl;
}
