/*
 * Request carrying class codes and a select-all flag, whose validate() decides whether the code
 * list is required.
 */
package cn.mirevo.teach.assistant.classmanager.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class RankNoticeReq {

    private List<String> classCodes;

    private Integer isSelectAll;
    
    
    public void validate(){
        // Only isSelectAll equal to 1 skips the check; null or any other value needs at least one
        // class code, else IllegalArgumentException is thrown.
        if(!NumberUtils.INTEGER_ONE.equals(isSelectAll)){
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(classCodes), "非全选时classCodes不能为空");
        }
    }
}
