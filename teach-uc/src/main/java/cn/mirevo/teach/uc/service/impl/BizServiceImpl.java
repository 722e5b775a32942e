/*
 * Implements business customer management over the customer, organization and user mappers.
 * Listing and detail copy only id, number and name into BizRespDto. Adding runs in one transaction
 * in a fixed order: insert the customer to get its generated id, create a root organization node
 * under that id, then create an admin account and a system account on that node. Each account gets
 * a login name made unique by random digit suffixes. Editing renames the customer and its root
 * node together, creating the root first if it cannot be found.
 */
package cn.mirevo.teach.uc.service.impl;

import cn.mirevo.teach.assistant.dao.dto.BizQueryParams;
import cn.mirevo.teach.assistant.dao.entity.BusinessCustomer;
import cn.mirevo.teach.assistant.dao.entity.Organization;
import cn.mirevo.teach.assistant.dao.entity.User;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.OrganizationMapper;
import cn.mirevo.teach.assistant.dao.mapper.UserMapper;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.PasswordSaltUtil;
import cn.mirevo.teach.uc.dto.req.BizDetailReqDto;
import cn.mirevo.teach.uc.dto.req.BizListReqDto;
import cn.mirevo.teach.uc.dto.req.BizModReqDto;
import cn.mirevo.teach.uc.dto.req.BizReqDto;
import cn.mirevo.teach.uc.dto.req.EnableOrDisableReqDto;
import cn.mirevo.teach.uc.dto.resp.BizAddRespDto;
import cn.mirevo.teach.uc.dto.resp.BizRespDto;
import cn.mirevo.teach.uc.service.BizService;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class BizServiceImpl implements BizService {

    @Resource
    private BusinessCustomerMapper businessCustomerMapper;
    @Resource
    OrganizationMapper organizationMapper;
    @Resource
    UserMapper userMapper;
    @Resource
    private IdGen idGen;


    @Override
    public List<BizRespDto> list(BizListReqDto reqDto) {
        log.info("list,reqDto:{}", reqDto);

        reqDto.validate();

        BizQueryParams bizQueryParams = reqDto.convert2BizQueryParams();
        List<BusinessCustomer> businessCustomers = businessCustomerMapper.selectByQueryParams(bizQueryParams);

        // An empty page returns at once, without running the count query or setting the page
        // count.
        if (CollectionUtils.isEmpty(businessCustomers)) {
            return Collections.emptyList();
        }

        // The total from the count query is stored on the request's page object, not returned, so
        // a caller reads it from reqDto.
        Integer count = businessCustomerMapper.selectCountByQueryParams(bizQueryParams);

        reqDto.getPageDto().setCount(count);

        return buildBizList(businessCustomers);
    }

    @Override
    public void enableOrDisable(EnableOrDisableReqDto reqDto) {
        log.info("enableOrDisable,reqDto:{}", reqDto);
        reqDto.validateParams();
        // The customer is addressed by its business number, not its database id, wrapped as a
        // one-element list for the batch update. The status is passed on as given, e.g. 2 for
        // disabled.
        businessCustomerMapper.updateBusinessCustomerStatus(Collections.singletonList(reqDto.getNum()), reqDto.getStatus());
    }

    @Override
    public BizRespDto bizDetail(BizDetailReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("get biz detail,reqDto:{}, currentUserInfo:{}", reqDto, currentUserInfo);

        // Each failed check throws IllegalArgumentException with its message: no logged-in user, a
        // null number, or no customer with that number.
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息为空");
        Preconditions.checkArgument(Objects.nonNull(reqDto.getNum()), "商户id不能为空");
        BusinessCustomer businessCustomer = businessCustomerMapper.queryByNum(reqDto.getNum());
        Preconditions.checkArgument(Objects.nonNull(businessCustomer), "商户id不合法");

        return buildBizDetailInfo(businessCustomer);
    }

    /**
     * Any exception, checked or not, rolls back the customer, root node and both accounts
     * together, so a failure in account creation leaves no customer row.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public BizAddRespDto add(BizReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("add biz,reqDto:{}, currentUserInfo:{}", reqDto, currentUserInfo);

        reqDto.validate();

        BusinessCustomer businessCustomer = new BusinessCustomer();
        // The number from IdGen is reused as the prefix of the admin login name and as part of the
        // system login name.
        businessCustomer.setNum(idGen.getNum());
        businessCustomer.setName(reqDto.getName());
        businessCustomer.setCreatedBy(currentUserInfo.getId());
        businessCustomer.setLastUpdatedBy(currentUserInfo.getId());

        businessCustomerMapper.insert(businessCustomer);
        // Read after the insert, relying on it to fill in the generated id, which the root node
        // and both accounts need as their business id.
        Long bizId = businessCustomer.getId();
        BizAddRespDto respDto = new BizAddRespDto();
        //先创建组织架构节点
        Long orgId = createRootOrgNode(reqDto.getName(), bizId);
        // 创建管理员和系统账户
        createAdminAccount(businessCustomer.getNum(), bizId, orgId, respDto);
        // The system account's password is generated and hashed but not returned. Only the admin's
        // login name and plain password reach the response.
        createSystemAcount(businessCustomer.getNum(), bizId, orgId);
        return respDto;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void mod(BizModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        log.info("mod biz,reqDto:{}, currentUserInfo:{}", reqDto, currentUserInfo);

        reqDto.validate();

        BusinessCustomer businessCustomer = businessCustomerMapper.selectById(reqDto.getId());

        // 校验商户id，名称
        Preconditions.checkArgument(Objects.nonNull(businessCustomer) && businessCustomer.getIsDel() == 0, "商户不存在或已经删除");

        //如果组织架构节点不存在，先创建组织架构节点
        Organization organization = organizationMapper.selectRoot(reqDto.getId(), businessCustomer.getName());
        // The root is looked up by the stored, old name, so if no root with that name is found, a
        // new one is created under the requested name.
        Long orgId = null;
        if (Objects.isNull(organization)) {
            orgId = createRootOrgNode(reqDto.getName(), reqDto.getId());
        } else {
            orgId = organization.getId();
        }



        //修改业务线名，同步组织结构名
        if (!reqDto.getName().equals(businessCustomer.getName())) {
            // Only a changed name writes here. Example: renaming "A" to "B" with root "A" present
            // updates both rows to "B". With no root "A" found, the root was just created as "B",
            // so only the customer row is updated.
            BusinessCustomer customer = new BusinessCustomer();
            customer.setId(reqDto.getId());
            customer.setName(reqDto.getName());
            customer.setLastUpdatedBy(currentUserInfo.getId());
            customer.setLastUpdateDate(new Date());
            businessCustomerMapper.updateById(customer);
            if (Objects.nonNull(organization)) {
                Organization org = new Organization();
                org.setId(orgId);
                org.setName(reqDto.getName());
                org.setUpdatorId(currentUserInfo.getId());
                org.setUpdateTime(new Date());
                organizationMapper.updateById(org);
            }
        }
    }

    /**
     * Copies id, number and name for each customer, keeping the mapper's order.
     */
    private List<BizRespDto> buildBizList(List<BusinessCustomer> businessCustomers) {
        List<BizRespDto> bizListRespDtos = Lists.newArrayListWithCapacity(businessCustomers.size());
        BizRespDto bizListRespDto;
        for (BusinessCustomer businessCustomer : businessCustomers) {
            bizListRespDto = new BizRespDto();
            bizListRespDtos.add(bizListRespDto);
            bizListRespDto.setId(businessCustomer.getId());
            bizListRespDto.setNum(businessCustomer.getNum());
            bizListRespDto.setName(businessCustomer.getName());
        }
        return bizListRespDtos;
    }

    private BizRespDto buildBizDetailInfo(BusinessCustomer businessCustomer) {
        BizRespDto bizRespDto = new BizRespDto();
        bizRespDto.setId(businessCustomer.getId());
        bizRespDto.setNum(businessCustomer.getNum());
        bizRespDto.setName(businessCustomer.getName());
        return bizRespDto;
    }


    //生成指定位数的随机数字串，用于名称已存在时追加在名称后面
    private String getRandomNumber(int num) {
        // Digits are drawn independently, so leading zeros occur, e.g. getRandomNumber(3) may give
        // "042". A length of zero or less gives an empty string.
        if (num < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < num; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Inserts a top-level node (level 0, parent id 0) owned by the business, with creator and
     * updater id -1, and returns its generated id.
     */
    private Long createRootOrgNode(String name, Long bizId) {
        Organization organization = new Organization();
        organization.setName(name);
        organization.setLevel(0);
        organization.setPid(0L);
        organization.setSymbol("1");
        organization.setCreateTime(new Date());
        organization.setCreatorId(-1L);
        organization.setUpdateTime(new Date());
        organization.setUpdatorId(-1L);
        organization.setBusinessCustomerId(bizId);
        organizationMapper.insert(organization);
        return organization.getId();
    }

    /**
     * Puts the admin user on the root node, picks a free login name and hashes a random password.
     * The name and the plain password go into respDto, the only place the plain password is kept.
     */
    private Long createAdminAccount(String bizCode, Long bizId, Long orgId, BizAddRespDto respDto) {
        User user = new User();
        user.setBizId(bizId);
        user.setDisabled(0);
        user.setNodeId(orgId);
        user.setCreatorId(-1L);
        user.setUpdatorId(-1L);
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        //创建主用户
        String name = bizCode + "wxadmin";
        String tempName = name;
        // Tries the base name first, then the base name plus 3, 4 and more random digits, each
        // suffix replacing the last, e.g. "1001wxadmin", then "1001wxadmin582", then
        // "1001wxadmin7305". The loop stops at the first name no user holds, after at most 7
        // lookups.
        for (int i = 3; i < 10; i++) {
            User existUserName = userMapper.getUserInfoByLoginName(name);
            if (existUserName == null) {
                break;
            } else {
                name = tempName + getRandomNumber(i);
            }
        }
        String passWord = randomPassWord();
        // PasswordSaltUtil receives the login name as well as the password, so the final name must
        // be settled before this call.
        String encryPassword = PasswordSaltUtil.encryPassword(name, passWord);
        // The login name also fills the mobile field of the admin account.
        user.setMobile(name);
        user.setName(name);
        user.setPassword(encryPassword);
        respDto.setUserName(name);
        respDto.setPassword(passWord);
        userMapper.insert(user);
        return user.getId();
    }

    public String randomPassWord() {
        // Sixteen lowercase hex characters from a random UUID, e.g. "3f9a0c7d21b44e85".
        return UUID.randomUUID().toString().replaceAll("-", "").substring(0, 16);
    }

    /**
     * Follows the admin pattern but marks the user as a system account (isSystem 1). Its base name
     * is "yx" plus business id plus number, e.g. bizId 12 and number "1001" give "yx121001". No
     * mobile is set.
     */
    private Long createSystemAcount(String bizCode, Long bizId, Long orgId) {
        User user = new User();
        user.setBizId(bizId);
        user.setDisabled(0);
        user.setNodeId(orgId);
        user.setCreatorId(-1L);
        user.setUpdatorId(-1L);
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        //创建系统用户
        user.setIsSystem(NumberUtils.INTEGER_ONE);
        String name = "yx" + bizId + bizCode;
        String tempName = name;
        for (int i = 3; i < 10; i++) {
            User existUserName = userMapper.getUserInfoByLoginName(name);
            if (existUserName == null) {
                break;
            } else {
                name = tempName + getRandomNumber(i);
            }
        }
        String passWord = randomPassWord();
        String encryPassword = PasswordSaltUtil.encryPassword(name, passWord);
        user.setName(name);
        user.setPassword(encryPassword);
        userMapper.insert(user);
        return user.getId();
    }
}
