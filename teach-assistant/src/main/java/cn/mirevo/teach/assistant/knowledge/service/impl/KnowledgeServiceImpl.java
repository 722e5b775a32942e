/*
 * Maintains a per-business tree of knowledge points and reports question statistics on it. Create,
 * move, rename and delete check parent ownership, sibling name clashes, cycles and existing
 * question links. Import reads a three-column Excel sheet, writes error notes into a fourth
 * column, and uploads the annotated workbook to OSS. Tree shape is read through the inherited node
 * cache under CACHE_KEY, and every path that writes knowledge points clears that cache. Listing
 * loads flat rows (optionally with statistics), links them into trees, rolls counts up to parents,
 * and finally swaps internal ids for public nums. The selector methods build exclusion and filter
 * sets, run grouped searches, and decorate the hits with point and source details.
 */
package cn.mirevo.teach.assistant.knowledge.service.impl;

import cn.mirevo.teach.assistant.dao.dto.KnowQueryParams;
import cn.mirevo.teach.assistant.dao.dto.KnowledgeResultDto;
import cn.mirevo.teach.assistant.dao.entity.KnowledgePoint;
import cn.mirevo.teach.assistant.dao.entity.QuestionSource;
import cn.mirevo.teach.assistant.dao.entity.Questions;
import cn.mirevo.teach.assistant.dao.mapper.BusinessCustomerMapper;
import cn.mirevo.teach.assistant.dao.mapper.ExamMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgePointMapper;
import cn.mirevo.teach.assistant.dao.mapper.KnowledgeStaticMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionKnowledgeRelMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionSourceMapper;
import cn.mirevo.teach.assistant.dao.mapper.QuestionsMapper;
import cn.mirevo.teach.assistant.enums.SourceTypeEnum;
import cn.mirevo.teach.assistant.exampaper.dto.ExamRefreshData;
import cn.mirevo.teach.assistant.exampaper.service.ExamQuestionsRelService;
import cn.mirevo.teach.assistant.exampaper.service.ExamUsageService;
import cn.mirevo.teach.assistant.knowledge.dto.GroupByKnowledgeAndSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeCountDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeItemDto;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamPair;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamScrollReq;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStatisticItem;
import cn.mirevo.teach.assistant.knowledge.dto.KnowledgeSourceExamStrPair;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeAddReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeDelReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeListReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeModReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorReq;
import cn.mirevo.teach.assistant.knowledge.req.KnowledgeSelectorStatisticReq;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeImportResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeListResp;
import cn.mirevo.teach.assistant.knowledge.resp.KnowledgeSelectorRespItem;
import cn.mirevo.teach.assistant.knowledge.service.KnowledgeService;
import cn.mirevo.teach.assistant.questions.dto.GroupByKnowledgeAndSourceExamDto;
import cn.mirevo.teach.assistant.questions.dto.KnowledgeAndSourceExamStatisticReq;
import cn.mirevo.teach.assistant.questions.dto.QuestionIdEsResult;
import cn.mirevo.teach.assistant.questions.service.EsService;
import cn.mirevo.teach.assistant.questions.service.KnowledgeQuestionEsService;
import cn.mirevo.teach.assistant.questions.service.QuestionService;
import cn.mirevo.teach.common.dto.CurrentUserInfo;
import cn.mirevo.teach.common.utils.AliyunOssUtils;
import cn.mirevo.teach.common.utils.ExcelUtils;
import cn.mirevo.teach.common.utils.FormatUtils;
import cn.mirevo.teach.common.utils.IdGen;
import cn.mirevo.teach.common.utils.LoginUtils;
import cn.mirevo.teach.common.utils.RedisDistributedLock;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.kuaike.common.dto.resp.Node;
import com.kuaike.common.errorcode.CommonErrorCode;
import com.kuaike.common.exception.BusinessException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StopWatch;

@Slf4j
@Service
public class KnowledgeServiceImpl extends AbstractBaseNodeService implements KnowledgeService {
    /**
     * Relative to the process working directory. The annotated import workbook is written here
     * before upload and deleted again in importExcel's finally block.
     */
    private static final String IMPORT_FILE_DIR = "./importDir/knowledge_point";
    /**
     * 知识点Excel标题栏数据
     */
    private static final String[] HEADER_CELL_STR = {"一级知识点", "二级知识点", "三级知识点"};
    /**
     * Excel标题行数
     */
    private static final int HEADER_ROWS = 1;
    /**
     * 最大行数
     */
    private static final int MAX_ROWS = 5000;

    /**
     * Cache name passed to every inherited tree helper (getPosterityIds, getNodeMap,
     * getNodeByFullName, clearCache), so all methods here share one cached node map per business.
     */
    private static final String CACHE_KEY = "knowledge_point";

    /**
     * Used for the mod lock key and the statistics hash key. The bizId is appended directly with
     * no separator, e.g. prefix + 12 + "knowledgeCache".
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;
    @Autowired
    private KnowledgePointMapper knowledgePointMapper;
    @Autowired
    private IdGen idGen;
    @Autowired
    private RedisDistributedLock redisLock;

    @Autowired
    private EsService esService;
    @Autowired
    private ExamQuestionsRelService examQuestionsRelService;
    @Autowired
    private QuestionSourceMapper questionSourceMapper;
    @Autowired
    private QuestionsMapper questionsMapper;
    @Autowired
    private KnowledgeStaticMapper knowledgeStaticMapper;
    @Autowired
    private QuestionKnowledgeRelMapper questionKnowledgeRelMapper;
    @Autowired
    private QuestionService questionService;
    @Autowired
    private KnowledgeQuestionEsService knowledgeQuestionEsService;
    @Autowired
    private ExamMapper examMapper;
    @Autowired
    private ExamUsageService examUsageService;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Used only by refreshKnowledgeStaticCache, to write per-business statistics hashes.
     */
    @Resource
    private RedisTemplate<String, Object> redisTemplate;
    /**
     * Reorders the interface's (bizId, ids) arguments into the inherited helper's (ids, bizId,
     * cacheName) form, so descendants come from the shared cached tree.
     */
    @Override
    public Set<Long> getPosterityIds(Long bizId, Collection<Long> nodeIds) {
        return this.getPosterityIds(nodeIds, bizId, CACHE_KEY);
    }

    /**
     * Single-node variant of the above. Callers in this class add the node's own id to the
     * returned set themselves, and they rely on the set being mutable.
     */
    @Override
    public Set<Long> getPosterityIds(Long bizId, Long nodeId) {
        return this.getPosterityIds(nodeId, bizId, CACHE_KEY);
    }

    /**
     * Resolves the optional parent num, computes the new level, rejects a sibling with the same
     * name, inserts the row and invalidates the tree cache. Example: a parent at level 1 gives the
     * new node level 2. With no parent, the node gets pid 0 and level 0.
     */
    @Override
    public void add(KnowledgeAddReq req) {
        CurrentUserInfo  currentUserInfo= baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("add: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();
        long pid = 0L;
        int level = 0;
        if (StringUtils.isNotBlank(req.getPid())) {
            KnowledgePoint parent = knowledgePointMapper.selectByNum(req.getPid());
            // A parent from another business is reported exactly like a missing one, so nums from
            // other businesses cannot be used as parents.
            if (parent == null || !Objects.equals(bizId, parent.getBizId())) {
                log.info("add: 根据pid查询不到记录, bizId:{}, pid:{}", bizId, req.getPid());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "pid参数异常");
            }
            pid = parent.getId();
            level = parent.getLevel() + 1;
        }
        //检查是否存在
        KnowledgePoint knowledgePoint = knowledgePointMapper.selectByPidAndName(bizId, pid, req.getName());
        // Names are unique only within one (bizId, pid) pair. The same name may appear under
        // different parents.
        if (knowledgePoint != null) {
            log.info("add: 名称重复, bizId:{}, req:{}", bizId, req);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "名称重复");
        }

        KnowledgePoint point = this.buildKnowledge(bizId, userId, req.getName(), pid, level);
        knowledgePointMapper.insert(point);
        // Clearing after the insert makes the next tree lookup rebuild from getAllNodeFromDb, so
        // the new node appears.
        this.clearCache(bizId, CACHE_KEY);
    }

    /**
     * Sets a generated num, the given parent and level, and the same user and timestamp for both
     * create and update. The database id is not set here; insertToDb reads it from the entity
     * after insert.
     */
    private KnowledgePoint buildKnowledge(Long bizId, Long userId, String name, Long pid, Integer level) {
        KnowledgePoint point = new KnowledgePoint();
        point.setBizId(bizId);
        point.setNum(idGen.getNum());
        point.setName(name);
        point.setPid(pid);
        point.setLevel(level);
        Date now = new Date();
        point.setCreateBy(userId);
        point.setUpdateBy(userId);
        point.setCreateTime(now);
        point.setUpdateTime(now);
        return point;
    }

    /**
     * Moves and/or renames a node inside one transaction. It validates the node and its new
     * parent, checks sibling names, takes a per-business Redis lock, rejects cycles, writes the
     * node, and shifts every descendant's level by the change in depth.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void mod(KnowledgeModReq req) {
        CurrentUserInfo  currentUserInfo= baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("mod: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();
        KnowledgePoint exist = knowledgePointMapper.selectByNum(req.getNum());
        if (exist == null || !Objects.equals(bizId, exist.getBizId())) {
            log.info("mod: 根据num查询不到记录, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "num参数异常");
        }
        Long nodeId = exist.getId();

        long pid = 0L;
        int level = 0;
        // A blank pid moves the node to the root: pid 0, level 0.
        if (StringUtils.isNotBlank(req.getPid())) {
            KnowledgePoint parent = knowledgePointMapper.selectByNum(req.getPid());
            if (parent == null || !Objects.equals(bizId, parent.getBizId())) {
                log.info("mod: 根据pid查询不到记录, bizId:{}, pid:{}", bizId, req.getPid());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "pid参数异常");
            }
            pid = parent.getId();
            level = parent.getLevel() + 1;
        }

        //检查名称是否存在于相同的上级节点
        KnowledgePoint knowledgePoint = knowledgePointMapper.selectByPidAndName(bizId, pid, req.getName());
        if (knowledgePoint != null) {
            // A match on the node itself means its parent and name are already as requested, so
            // the method returns before taking the lock and changes nothing.
            if (knowledgePoint.getNum().equals(req.getNum())) {//和原来节点名称一样
                log.info("mod: 该节点已存在，不需要更新, bizId:{}, req:{}", bizId, req);
                return;
            } else {//不同节点重名
                log.info("mod: 节点名称重复, bizId:{}, pid:{}, name:{}", bizId, pid, req.getName());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "节点名称重复");
            }
        }
        // The lock is per business, so edits within one business run one at a time while other
        // businesses are not blocked.
        String key = redisKeyPrefix + bizId + "editKnowledgeName";
        redisLock.lock(key, "", 10, 60, 10);
        try {
            //先清缓存
            clearCache(bizId, CACHE_KEY);

            Set<Long> posterityIds = getPosterityIds(nodeId, bizId, CACHE_KEY);
            // Adding the node itself means that choosing the node as its own parent is refused, as
            // well as choosing any descendant. Example: moving A under its child B fails because
            // B's id is in A's set.
            posterityIds.add(nodeId);
            if (posterityIds.contains(pid)) {
                log.info("mod: 上级知识点不可为自己的子级知识点, bizId:{}, req:{}", bizId, req);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "上级知识点不可为自己的子级知识点");
            }

            // Change in depth for the whole subtree. Example: a level-2 node moved to the root
            // gives -2, so a level-4 grandchild is rewritten to level 2.
            int levelShift = level - exist.getLevel();
            exist.setPid(pid);
            exist.setLevel(level);
            exist.setName(req.getName());
            exist.setUpdateBy(userId);
            exist.setUpdateTime(new Date());
            knowledgePointMapper.updateById(exist);
            //下级知识点的层级随之移动
            Map<Long, Node> nodeMap = getNodeMap(bizId, CACHE_KEY);
            for (Long posterityId : posterityIds) {
                // Descendant rows are written only when the depth actually changes; a pure rename
                // or a move between parents at equal depth updates no descendant. Only id and
                // level are set on the entity passed to updateById.
                if (levelShift != 0 && !posterityId.equals(nodeId)) {
                    KnowledgePoint posterity = new KnowledgePoint();
                    posterity.setId(posterityId);
                    posterity.setLevel(nodeMap.get(posterityId).getLevel() + levelShift);
                    knowledgePointMapper.updateById(posterity);
                }
            }
        } catch (BusinessException e) {
            throw e;
        } catch (Exception e) {
            log.error("mod: 更新知识点异常, e = ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "更新知识点异常");
        } finally {
            // The lock is released in finally, so a thrown cycle error or database failure cannot
            // leave the business locked.
            redisLock.unlock(key);
        }
        // Clears again because the lookups inside the lock may have cached the tree as it was
        // before the update.
        this.clearCache(bizId, CACHE_KEY);
    }

    /**
     * Deletes a node together with all its descendants, but only when none of them is linked to a
     * question.
     */
    @Override
    public void del(KnowledgeDelReq req) {
        CurrentUserInfo  currentUserInfo= baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("del: bizId:{},userId:{},req:{}", bizId, userId, req);
        req.validate();

        KnowledgePoint exist = knowledgePointMapper.selectByNum(req.getNum());
        if (exist == null || !Objects.equals(bizId, exist.getBizId())) {
            log.info("del: 根据num查询不到记录, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "知识点不存在");
        }
        Long nodeId = exist.getId();

        Set<Long> posterityIds = getPosterityIds(nodeId, bizId, CACHE_KEY);
        posterityIds.add(nodeId);

        //先查es
        boolean isExistInQuestion = esService.isExistByKnowledgeIds(bizId, posterityIds);
        if (isExistInQuestion) {
            log.info("del: 查es 知识点已被题目关联，无法删除, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "知识点已被题目关联，无法删除");
        }

        //再查rel表
        Set<Long> questionIds = questionKnowledgeRelMapper.queryQIdByKnowledgeIds(bizId, posterityIds);
        if (CollectionUtils.isNotEmpty(questionIds)) {
            log.info("del: 查rel表，知识点已被题目关联，无法删除, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "知识点已被题目关联，无法删除");
        }

        // 查统计表
        int staticCount = knowledgeStaticMapper.countByKnowledgeIds(bizId, posterityIds);
        if (staticCount > 0) {
            log.info("del: 查static表，知识点已被题目关联，无法删除, bizId:{}, num:{}", bizId, req.getNum());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "知识点已被题目关联，无法删除");
        }

        // The cache is cleared before the bulk delete of the node and its whole subtree.
        this.clearCache(bizId, CACHE_KEY);
        log.info("del: 删除以下节点, bizId:{}, userId:{}, nodeIds:{}", bizId, userId, posterityIds);
        knowledgePointMapper.deleteByIds(posterityIds);
    }

    /**
     * Builds id-based trees, then converts ids and parent ids to public nums for the response.
     */
    @Override
    public List<KnowledgeListResp> list(KnowledgeListReq req) {
        List<KnowledgeItemDto> resultList = this.listTreeWithId(req);
        return toKnowledgeListResp(resultList);
    }

    /**
     * Requires a logged-in user. The trees keep internal ids; list converts them to nums.
     */
    @Override
    public List<KnowledgeItemDto> listTreeWithId(KnowledgeListReq req) {
        CurrentUserInfo  currentUserInfo= baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("list: bizId:{},userId:{},req:{}", bizId, userId, req);
        List<KnowledgeItemDto> itemDtoList = this.listWithId(bizId, req);
        return this.buildNodeTrees(bizId, itemDtoList);
    }


    /**
     * Builds the query filter from an optional name, the subtree of an optional num (node plus
     * descendants), and any explicit ids merged into one set. Statistics are loaded only when
     * isIncludeStatic is 1. Otherwise toItemDto gives every item an empty question set and zero
     * counts.
     */
    private List<KnowledgeItemDto> listWithId(Long bizId, KnowledgeListReq req) {
        KnowQueryParams params = new KnowQueryParams();
        params.setBizId(bizId);
        if (StringUtils.isNotBlank(req.getName())) {
            params.setName(req.getName());
        }

        Set<Long> idSet = Sets.newHashSet();
        if (StringUtils.isNotEmpty(req.getNum())) {
            Long nodeId = knowledgePointMapper.selectIdByNum(req.getNum());
            // An unknown num fails the whole request instead of returning an empty list.
            if (nodeId == null) {
                log.info("list: 根据num查询不到记录, bizId:{}, num:{}", bizId, req.getNum());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "num参数异常");
            }
            Set<Long> posterityIds = getPosterityIds(nodeId, bizId, CACHE_KEY);
            posterityIds.add(nodeId);
            idSet.addAll(posterityIds);
        }
        if (CollectionUtils.isNotEmpty(req.getIds())) {
            idSet.addAll(req.getIds());
        }
        params.setIds(idSet);

        List<KnowledgePoint> pointList = knowledgePointMapper.selectByParams(params);
        if (CollectionUtils.isEmpty(pointList)) {
            log.info("list: 无记录, bizId:{}, req:{}", bizId, req);
            return Collections.emptyList();
        }

        Set<Long> ids = pointList.stream().map(KnowledgePoint::getId).collect(Collectors.toSet());
        Map<Long, KnowledgeCountDto> questionCountMap = Maps.newHashMap();
        // Calling equals on the constant treats a null flag the same as 0, with no
        // NullPointerException.
        if (NumberUtils.INTEGER_ONE.equals(req.getIsIncludeStatic())){
            questionCountMap = this.getKnowledgeCountMap(bizId, null, ids);
        }

        List<KnowledgeItemDto> itemDtoList = Lists.newArrayList();
        for (KnowledgePoint point : pointList) {
            itemDtoList.add(this.toItemDto(point, questionCountMap));
        }
        return itemDtoList;
    }

    /**
     * Collects the id and pid of every node in all trees, resolves them to nums with a single
     * mapper call, then converts each tree recursively. A pid with no entry in the returned map,
     * such as a root's pid 0, becomes a null pid in the response.
     */
    private List<KnowledgeListResp> toKnowledgeListResp(List<KnowledgeItemDto> itemDtoList) {
        Set<Long> nodeIds = Sets.newHashSet();
        for (KnowledgeItemDto dto : itemDtoList) {
            collectNodeIds(dto, nodeIds);
        }

        // An empty input returns at once, without querying nums.
        if (CollectionUtils.isEmpty(nodeIds)) {
            return Collections.emptyList();
        }
        Map<Long, String> numByIds = knowledgePointMapper.getNumByIds(nodeIds);

        List<KnowledgeListResp> result = Lists.newArrayListWithCapacity(itemDtoList.size());
        for (KnowledgeItemDto dto : itemDtoList) {
            result.add(buildResult(dto, numByIds));
        }
        return result;
    }

    /**
     * Queries statistics in batches of 100 knowledge ids. Rows are per knowledge point and
     * question and are merged per point: question ids are unioned and finish and wrong counts are
     * summed. Example: rows (k1,q1,3,1) and (k1,q2,2,0) give k1 questions {q1,q2}, finish 5, wrong
     * 1. A null classExamId is passed by listWithId.
     */
    private Map<Long, KnowledgeCountDto> getKnowledgeCountMap(Long bizId,Long classExamId, Set<Long> knowledgeIds) {
        Map<Long, KnowledgeCountDto> questionCountMap = Maps.newHashMap();
        Lists.partition(Lists.newArrayList(knowledgeIds), 100)
                .forEach(list -> {
                    List<KnowledgeResultDto> dtoList = knowledgeStaticMapper.queryListByKnowledgeIds(bizId, classExamId, list);
                    for (KnowledgeResultDto resultDto : dtoList) {
                        Long knowledgeId = resultDto.getKnowledgeId();
                        Long questionId = resultDto.getQuestionId();
                        Integer finishCount = resultDto.getFinishCount();
                        Integer wrongCount = resultDto.getWrongCount();
                        if (questionCountMap.containsKey(knowledgeId)) {
                            KnowledgeCountDto countDto = questionCountMap.get(knowledgeId);
                            Set<Long> questionIds = countDto.getQuestionIds();
                            if (questionIds == null) {
                                questionIds = Sets.newHashSet();
                            }
                            questionIds.add(questionId);
                            countDto.setFinishCount(countDto.getFinishCount() + finishCount);
                            countDto.setWrongCount(countDto.getWrongCount() + wrongCount);
                        } else {
                            KnowledgeCountDto countDto = new KnowledgeCountDto();
                            countDto.setQuestionIds(Sets.newHashSet(questionId));
                            countDto.setKnowledgeId(knowledgeId);
                            countDto.setFinishCount(finishCount);
                            countDto.setWrongCount(wrongCount);
                            questionCountMap.put(knowledgeId, countDto);
                        }
                    }
                });
        return questionCountMap;
    }

    /**
     * Recursive conversion. nums is the root-to-node path mapped through numByIds, and
     * questionCount is the size of the distinct question set (left unset when that set is null).
     * The right rate is computed by FormatUtils from the finish and wrong counts.
     */
    private KnowledgeListResp buildResult(KnowledgeItemDto dto, Map<Long, String> numByIds) {
        KnowledgeListResp resp = new KnowledgeListResp();
        resp.setNum(numByIds.get(dto.getId()));
        List<String> nums = Lists.newArrayListWithCapacity(dto.getIds().size());
        for (Long id : dto.getIds()) {
            nums.add(numByIds.get(id));
        }
        resp.setNums(nums);
        resp.setName(dto.getName());
        resp.setNames(dto.getNames());
        resp.setPid(numByIds.get(dto.getPid()));
        resp.setLevel(dto.getLevel());

        if( dto.getQuestionIds()!=null ) {
            resp.setQuestionCount(dto.getQuestionIds().size());
        }
        resp.setRightRate(FormatUtils.getRightRate(dto.getFinishCount(), dto.getWrongCount()));

        List<KnowledgeItemDto> childrenList = dto.getChildren();
        if (CollectionUtils.isNotEmpty(childrenList)) {
            List<KnowledgeListResp> childResps = Lists.newArrayListWithCapacity(childrenList.size());
            for (KnowledgeItemDto child : childrenList) {
                childResps.add(buildResult(child, numByIds));
            }
            resp.setChildren(childResps);
        }
        return resp;
    }

    /**
     * Depth-first walk that gathers every id and pid, so buildResult can map all of them from one
     * lookup.
     */
    private void collectNodeIds(KnowledgeItemDto dto, Set<Long> nodeIds) {
        nodeIds.add(dto.getId());
        nodeIds.add(dto.getPid());
        List<KnowledgeItemDto> childrenList = dto.getChildren();
        if (CollectionUtils.isNotEmpty(childrenList)) {
            for (KnowledgeItemDto child : childrenList) {
                collectNodeIds(child, nodeIds);
            }
        }
    }

    /**
     * A point with no statistics entry, or a null map, gets an empty question set and zero counts,
     * so later summing never meets null.
     */
    private KnowledgeItemDto toItemDto(KnowledgePoint point, Map<Long, KnowledgeCountDto> questionCountMap) {
        KnowledgeItemDto resp = new KnowledgeItemDto();
        resp.setId(point.getId());
        resp.setName(point.getName());
        resp.setPid(point.getPid());
        resp.setLevel(point.getLevel());
        if (questionCountMap != null && questionCountMap.containsKey(point.getId())){
            KnowledgeCountDto countDto = questionCountMap.get(point.getId());
            resp.setQuestionIds(countDto.getQuestionIds());
            resp.setFinishCount(countDto.getFinishCount());
            resp.setWrongCount(countDto.getWrongCount());
        }else{
            resp.setQuestionIds(Sets.newHashSet());
            resp.setFinishCount(0);
            resp.setWrongCount(0);
        }
        return resp;
    }

    /**
     * 构建树
     *
     * @param bizId
     * @param nodes
     * @return
     */
    public List<KnowledgeItemDto> buildNodeTrees(Long bizId, List<KnowledgeItemDto> nodes) {
        List<KnowledgeItemDto> nodeTrees = Lists.newArrayList();
        if (CollectionUtils.isEmpty(nodes)) {
            return nodeTrees;
        }

        // Collectors.toMap throws IllegalStateException when two nodes share an id.
        Map<Long, KnowledgeItemDto> map = nodes.stream()
                .collect(Collectors.toMap(KnowledgeItemDto::getId, Function.identity()));

        for (KnowledgeItemDto node : nodes) {
            if (!map.containsKey(node.getPid())) {
                nodeTrees.add(node);
                continue;
            }
            KnowledgeItemDto parent = map.get(node.getPid());
            if (parent.getChildren() == null) {
                parent.setChildren(Lists.newArrayList());
            }
            parent.getChildren().add(node);
        }

        // Path building starts only at roots because it recurses into children. The count roll-up
        // runs for every node.
        for (KnowledgeItemDto node : nodes) {
            if (!map.containsKey(node.getPid())) {
                buildIdAndNames(node, null, null);
            }
            buildParentsCount(bizId, node, map);
        }
        return nodeTrees;
    }

    /*
     * 查找当前节点下的所有子节点，设置当前节点的 题目、答对/答错数，
     */
    private void buildParentsCount(Long bizId, KnowledgeItemDto node, Map<Long, KnowledgeItemDto> map) {
        Set<Long> questionIds = Sets.newHashSet();
        int finishCount = 0;
        int wrongCount = 0;

        Set<Long> subIds = this.getPosterityIds(node.getId(), bizId,CACHE_KEY);
        for (Long subId : subIds) {
            KnowledgeItemDto itemDto = map.get(subId);
            if (itemDto != null) {
                questionIds.addAll(itemDto.getQuestionIds());
                finishCount += itemDto.getFinishCount();
                wrongCount += itemDto.getWrongCount();
            }
        }
        node.setQuestionIds(questionIds);
        node.setFinishCount(finishCount);
        node.setWrongCount(wrongCount);
    }

    /**
     * Gives each node its own root-to-node id and name lists. Example: A→B→C gives C the ids
     * [A,B,C] and the names [a,b,c]. Children receive the parent's lists and copy them with
     * addAll, so siblings never share or change each other's paths.
     */
    private static void buildIdAndNames(KnowledgeItemDto node, List<Long> parentIds, List<String> parentNames) {
        List<Long> ids = Lists.newArrayList();
        List<String> names = Lists.newArrayList();
        node.setIds(ids);
        node.setNames(names);
        if (parentIds != null) {
            ids.addAll(parentIds);
            names.addAll(parentNames);
        }
        ids.add(node.getId());
        names.add(node.getName());
        if (CollectionUtils.isNotEmpty(node.getChildren())) {
            for (KnowledgeItemDto child : node.getChildren()) {
                buildIdAndNames(child, ids, names);
            }
        }
    }

    /**
     * Opens the workbook, checks the header and row limit, reads rows while writing error notes
     * into the sheet, and inserts the valid rows. It then saves the annotated workbook to a local
     * file, uploads it, returns its URL and deletes the local copy. The upload happens even when
     * no row was valid, so the user still gets the error notes.
     */
    @Override
    public KnowledgeImportResp importExcel(InputStream inputStream) {
        CurrentUserInfo  currentUserInfo= baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("importExcel: bizId:{},userId:{}", bizId, userId);

        KnowledgeImportResp importResp = new KnowledgeImportResp();
        File importFile = null;
        try (Workbook workbook = this.create(inputStream)) {
            this.checkImport(workbook);
            List<Map<Integer, String>> resultList = this.readExcel(workbook);
            if (CollectionUtils.isNotEmpty(resultList)) {
                insertToDb(bizId, userId, resultList);
            }

            File dir = new File(IMPORT_FILE_DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // A millisecond timestamp makes file names from separate imports unlikely to clash in
            // the shared directory.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA);
            String fileName = IMPORT_FILE_DIR + "/" + simpleDateFormat.format(new Date()) + "_知识点导入结果.xlsx";
            importFile = new File(fileName);
            try (OutputStream outputStream = new FileOutputStream(importFile)) {
                workbook.write(outputStream);
            }
            String fileUrl = AliyunOssUtils.uploadFile(importFile);
            importResp.setFileUrl(fileUrl);
        } catch (Exception e) {
            log.error("importExcel: 知识点导入异常， e: ", e);
            // Business errors such as a bad header or too many rows are rethrown with their
            // original message. Every other failure gets the generic import error.
            if (e instanceof BusinessException) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件异常");
        } finally {
            // The local copy is removed whether the upload succeeded or not. A failed delete is
            // only logged.
            if (importFile != null && importFile.exists()) {
                if (importFile.delete()) {
                    log.info("文件:{}删除成功", importFile.getAbsolutePath());
                } else {
                    log.info("文件:{}删除失败", importFile.getAbsolutePath());
                }
            }
        }
        return importResp;
    }

    /**
     * Takes bizId from the caller instead of the logged-in user, and scopes statistics to
     * classExamId. Ids not found in the database are dropped. Points that exist but have no
     * statistics come back with zero counts, an empty question set and the right rate FormatUtils
     * gives for zeros.
     */
    @Override
    public List<KnowledgeCountDto> queryByKnowledgeIds(Long bizId, Long classExamId, Set<Long> knowledgeIds) {
        log.info("queryByKnowledgeIds: bizId:{}, classExamId:{}, knowledgeIds:{}",bizId, classExamId, knowledgeIds);
        if (bizId == null || CollectionUtils.isEmpty(knowledgeIds)) {
            log.warn("queryByKnowledgeIds: 输入不能为空，bizId:{}, knowledgeIds:{}", bizId, knowledgeIds);
            return Collections.emptyList();
        }

        List<KnowledgePoint> pointList = knowledgePointMapper.selectBatchIds(knowledgeIds);
        if (CollectionUtils.isEmpty(pointList)) {
            log.info("queryByKnowledgeIds: 无记录, bizId:{}, knowledgeIds:{}", bizId, knowledgeIds);
            return Collections.emptyList();
        }
        Set<Long> ids = pointList.stream().map(KnowledgePoint::getId).collect(Collectors.toSet());
        Map<Long, KnowledgeCountDto> questionCountMap = this.getKnowledgeCountMap(bizId, classExamId, ids);
        List<KnowledgeItemDto> itemDtoList = Lists.newArrayList();
        for (KnowledgePoint point : pointList) {
            KnowledgeItemDto itemDto = this.toItemDto(point, questionCountMap);
            itemDtoList.add(itemDto);
        }
        List<KnowledgeCountDto> dtoList = Lists.newArrayList();
        for (KnowledgeItemDto itemDto : itemDtoList){
            KnowledgeCountDto countDto = new KnowledgeCountDto();
            countDto.setKnowledgeId(itemDto.getId());
            countDto.setQuestionIds(itemDto.getQuestionIds());
            countDto.setFinishCount(itemDto.getFinishCount());
            countDto.setWrongCount(itemDto.getWrongCount());
            countDto.setRightRate(FormatUtils.getRightRate(itemDto.getFinishCount(), itemDto.getWrongCount()));
            dtoList.add(countDto);
        }
        return dtoList;
    }

    /**
     * Walks each parsed row down up to three levels, reusing an existing point with the same
     * parent and name or inserting a new one. A second level needs a resolved first level, and a
     * third level needs a second. cacheMap saves repeated lookups across rows. Example: rows
     * (Math, Algebra, Linear) and (Math, Algebra, Quadratic) resolve Math and Algebra once, then
     * add two third-level points. Re-importing the same sheet inserts nothing new.
     */
    private void insertToDb(Long bizId, Long userId, List<Map<Integer, String>> resultList) {
        //缓存key: pid_name, value:id
        Map<String, Long> cacheMap = Maps.newHashMap();
        Set<Long> recordSet = Sets.newHashSet();
        for (Map<Integer, String> map : resultList) {
            //一级知识点
            Long onePid = null;
            if (map.containsKey(0)) {
                String oneLevelName = map.get(0);
                String cacheKey = buildKey(0L, oneLevelName);
                if (cacheMap.containsKey(cacheKey)) {
                    onePid = cacheMap.get(cacheKey);
                } else {
                    KnowledgePoint exist = knowledgePointMapper.selectByPidAndName(bizId, 0L, oneLevelName);
                    if (exist == null) {
                        exist = buildKnowledge(bizId, userId, oneLevelName, 0L, 0);
                        knowledgePointMapper.insert(exist);

                        // recordSet holds only ids inserted in this run, and is used only for the
                        // log line below.
                        recordSet.add(exist.getId());
                    }
                    onePid = exist.getId();
                    cacheMap.put(cacheKey, onePid);
                }
            }

            //二级知识点
            Long twoPid = null;
            if (map.containsKey(1) && onePid != null) {
                String twoLevelName = map.get(1);
                String cacheKey = buildKey(onePid, twoLevelName);
                if (cacheMap.containsKey(cacheKey)) {
                    twoPid = cacheMap.get(cacheKey);
                } else {
                    KnowledgePoint exist = knowledgePointMapper.selectByPidAndName(bizId, onePid, twoLevelName);
                    if (exist == null) {
                        exist = buildKnowledge(bizId, userId, twoLevelName, onePid, 1);
                        knowledgePointMapper.insert(exist);

                        recordSet.add(exist.getId());
                    }
                    twoPid = exist.getId();
                    cacheMap.put(cacheKey, twoPid);
                }
            }

            //三级知识点
            if (map.containsKey(2) && twoPid != null) {
                String threeLevelName = map.get(2);
                String cacheKey = buildKey(twoPid, threeLevelName);
                // Third-level keys are checked but never stored, because no deeper level needs
                // their ids. A repeated third-level row is caught by the database lookup, which
                // finds the row inserted earlier.
                if (!cacheMap.containsKey(cacheKey)) {
                    KnowledgePoint exist = knowledgePointMapper.selectByPidAndName(bizId, twoPid, threeLevelName);
                    if (exist == null) {
                        exist = buildKnowledge(bizId, userId, threeLevelName, twoPid, 2);
                        knowledgePointMapper.insert(exist);

                        recordSet.add(exist.getId());
                    }
                }
            }
        }
        log.info("insertToDb: 写入知识点：bizId:{}, recordSet:{}", bizId, recordSet);
        //清缓存
        clearCache(bizId, CACHE_KEY);
    }

    /**
     * Key for the import lookup map. Example: pid 0 and name "Math" give "0_Math". The numeric pid
     * before the first underscore keeps keys distinct even when names contain underscores.
     */
    private String buildKey(Long pid, String name) {
        return pid + "_" + name;
    }

    /**
     * Checks only the first sheet: the data-row limit first, then that header cells 0–2 equal the
     * three expected titles exactly. A missing header cell raises a non-business exception, which
     * importExcel turns into its generic import error.
     */
    private void checkImport(Workbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if ((physicalNumberOfRows - HEADER_ROWS) > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", physicalNumberOfRows - HEADER_ROWS);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入5000条");
        }
        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            log.warn("第一行标题不能为空");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "第一行标题不能为空");
        }
        //获取标题行的数据
        Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
        String firstCellStr = firstCell.getStringCellValue();
        //验证是否为一级知识点
        if (!HEADER_CELL_STR[0].equals(firstCellStr)) {
            log.warn("标题行第一列标题为:{}", firstCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【" + HEADER_CELL_STR[0] + "】");
        }
        Cell secondCell = headerRow.getCell(NumberUtils.INTEGER_ONE);
        //验证是否为二级知识点
        String secondCellStr = secondCell.getStringCellValue();
        if (!HEADER_CELL_STR[1].equals(secondCellStr)) {
            log.warn("标题行第二列标题为:{}", secondCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第二列不为【" + HEADER_CELL_STR[1] + "】");
        }
        Cell thirdCell = headerRow.getCell(NumberUtils.INTEGER_TWO);

        //验证是否为三级知识点
        String thirdCellStr = thirdCell.getStringCellValue();
        if (!HEADER_CELL_STR[2].equals(thirdCellStr)) {
            log.warn("标题行第三列标题为:{}", thirdCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第三列不为【" + HEADER_CELL_STR[2] + "】");
        }
    }

    /**
     * 构造Workbook对象，不分 excel2007  excel2010。
     *
     * @param inp 文件输入流
     * @return Workbook
     * @throws IOException
     */
    private Workbook create(InputStream inp) throws IOException {
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * 读Excel数据内容
     */

    public List<Map<Integer, String>> readExcel(Workbook workbook) {
        Sheet sheet = workbook.getSheetAt(0);
        Row headerRow = sheet.getRow(0);

        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        int errorColumn = HEADER_CELL_STR.length;
        // The error column is index 3, the first column after the three title columns. The
        // workbook annotated here is the file importExcel uploads.
        headerRow.createCell(errorColumn).setCellValue("错误信息");
        Row row;
        int totalCount = physicalNumberOfRows - HEADER_ROWS;
        List<Map<Integer, String>> tempList = new ArrayList<>();
        // i counts rows actually read and j is the sheet position, so gaps in the sheet are
        // stepped over. Example: rows 1 and 3 exist and row 2 is missing. The physical row count
        // is 3, so totalCount is 2. j=0 reads row 1 (i=1), j=1 adds an empty map, and j=2 reads
        // row 3 (i=2), then the loop stops.
        for (int i = 0, j = 0; i < totalCount; j++) {
            Map<Integer, String> map = new HashMap<>();

            row = sheet.getRow(j + 1);
            // Missing rows do not advance i, because getPhysicalNumberOfRows counts only rows that
            // exist.
            if (Objects.isNull(row)) {
                tempList.add(map);
                continue;
            }
            //一级知识点
            Cell cell = row.getCell(0);
            // With no first cell, key 0 is never set, and the second pass flags the row.
            if (cell != null) {
                String oneLevelStr = getStringFromCell(sheet, cell, row, j + 1);
                if (StringUtils.isBlank(oneLevelStr)) {
                    // The blank first-level note is written here, and the second pass writes the
                    // same note again because the map lacks key 0.
                    row.createCell(errorColumn).setCellValue("一级知识点不能为空");
                    tempList.add(map);
                    i++;
                    continue;
                }
                map.put(0, oneLevelStr);
            }

            //二级知识点
            cell = row.getCell(1);
            if (cell != null) {
                String twoLevelStr = getStringFromCell(sheet, cell, row, j + 1);
                if (StringUtils.isNotBlank(twoLevelStr)) {
                    map.put(1, twoLevelStr);
                }
            }

            //三级知识点
            cell = row.getCell(2);
            if (cell != null) {
                String threeLevelStr = getStringFromCell(sheet, cell, row, j + 1);
                if (StringUtils.isNotBlank(threeLevelStr)) {
                    map.put(2, threeLevelStr);
                }
            }

            tempList.add(map);
            i++;
        }
        if (CollectionUtils.isEmpty(tempList)) {
            return Collections.emptyList();
        }

        List<Map<Integer, String>> resultList = new ArrayList<>();
        int size = tempList.size();
        // Entry j came from sheet row j+1, the row after the single header row.
        for (int j = 0; j < size; j++) {
            int currentRow = j + 1;
            Row errorRow = sheet.getRow(currentRow);
            Map<Integer, String> resultMap = tempList.get(j);
            if (!resultMap.containsKey(0)) {
                // Missing sheet rows have no row to annotate, so they are dropped without a note.
                if (errorRow != null) {
                    errorRow.createCell(errorColumn).setCellValue("一级知识点不能为空");
                }
            } else if (resultMap.containsKey(2) && !resultMap.containsKey(1)) {
                if (errorRow != null) {
                    errorRow.createCell(errorColumn).setCellValue("二级知识点不能为空");
                }
            } else {
                resultList.add(resultMap);
            }
        }
        return resultList;
    }

    /**
     * For a cell inside a merged region, returns the region's value, so a first-level name merged
     * across several rows applies to each of them. Otherwise the cell is forced to string type and
     * its text is read, so a numeric 12 comes back as text. dataStartRow is the same sheet row
     * index as row.getRowNum() for every call in readExcel.
     */
    private String getStringFromCell(Sheet sheet, Cell cell, Row row, int dataStartRow) {
        //判断是否具有合并单元格
        boolean isMerge = ExcelUtils.isMergedRegion(sheet, dataStartRow, cell.getColumnIndex());
        String returnStr;
        if (isMerge) {
            //合并单元格
            returnStr = ExcelUtils.getMergedRegionValue(sheet, row.getRowNum(), cell.getColumnIndex());
        } else {
            //无合并单元格
            cell.setCellType(CellType.STRING);
            returnStr = cell.getRichStringCellValue().getString();
        }
        return returnStr;
    }


    /**
     * Base-class hook that supplies every knowledge point of a business as a Node with id, name,
     * pid and level. The inherited tree helpers build their cached map from it.
     */
    @Override
    protected List<Node> getAllNodeFromDb(Long bizId) {
        List<Node> result = Lists.newArrayList();
        List<KnowledgePoint> pointList = knowledgePointMapper.findAll(bizId);
        for (KnowledgePoint point : pointList) {
            result.add(from(point));
        }
        return result;
    }

    private Node from(KnowledgePoint point) {
        Node node = new Node();
        node.setId(point.getId());
        node.setName(point.getName());
        node.setPid(point.getPid());
        node.setLevel(point.getLevel());
        return node;
    }
    /**
     * Used by add, mod, del, listTreeWithId and importExcel. Preconditions throws
     * IllegalArgumentException when there is no current user or the user has no bizId. The
     * selector and statistics methods take bizId from the request instead.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        return currentUserInfo;
    }


    /**
     * Builds one grouped-search request and returns one item per knowledge/source group. Excluded
     * questions combine those in exams of the excluded usages and their descendants, those in
     * explicitly excluded exams, the parent questions of both, and explicit question nums. Filters
     * cover knowledge ids, source ids from nums and/or types, excluded knowledge/source pairs and
     * paging. The hits are decorated with point and source names.
     */
    @Override
    public List<KnowledgeSelectorRespItem> selector(KnowledgeSelectorReq req) {
        log.info("selector with req={}", req);
        req.validate();
        Long bizId = req.getBizId();
        StopWatch timer = new StopWatch("selector");
        timer.start("paramReady");
        Set<String> allExcludeQuestionsNums = Sets.newHashSet();
        List<String> excludeExamNums = Lists.newArrayList();
        if( CollectionUtils.isNotEmpty(req.getExcludeUsageNums()) ){
            Set<Long> allExcludeUsageIds = examUsageService.getPosterityIdsByNums(bizId, req.getExcludeUsageNums());

            List<String> excludeUsageExamNums = examMapper.queryNumByUsageIds(bizId, allExcludeUsageIds);
            if( CollectionUtils.isNotEmpty(excludeUsageExamNums) ){
                excludeExamNums.addAll(excludeUsageExamNums);
            }
        }
        if( CollectionUtils.isNotEmpty(req.getExcludeExamNums()) ){
            excludeExamNums.addAll(req.getExcludeExamNums());
        }
        if( CollectionUtils.isNotEmpty(excludeExamNums) ){
            excludeExamNums = excludeExamNums.stream().distinct().collect(Collectors.toList());
            //排除的考试
            List<String> examQuestionsNums = examQuestionsRelService.queryQuestionNumByExamNums(excludeExamNums);
            Map<String, String> num2ParentNum = questionService.queryNum2ParentNumByNums(examQuestionsNums);
            // Parent nums of the questions in excluded exams are added, so the parents are
            // excluded too, not only the child questions.
            examQuestionsNums.addAll(num2ParentNum.values());
            if( CollectionUtils.isNotEmpty(examQuestionsNums) ){
                allExcludeQuestionsNums.addAll(examQuestionsNums);
            }
        }

        if( CollectionUtils.isNotEmpty(req.getExcludeQuestionNums()) ){
            allExcludeQuestionsNums.addAll(req.getExcludeQuestionNums());
        }
        GroupByKnowledgeAndSourceExamReq groupByKnowledgeAndSourceExamReq = new GroupByKnowledgeAndSourceExamReq();
        groupByKnowledgeAndSourceExamReq.setBizId(req.getBizId());
        if (CollectionUtils.isNotEmpty(req.getKnowledgeNums())){
            // Nums that do not resolve are dropped. If none resolve, no knowledge filter is set,
            // so the search is not narrowed by knowledge.
            List<Long> knowledgeIds = new ArrayList<>(knowledgePointMapper.queryByNums(req.getKnowledgeNums()).values());
            if( CollectionUtils.isNotEmpty(knowledgeIds) ){
                groupByKnowledgeAndSourceExamReq.setKnowledgeIds(knowledgeIds);
            }
        }
        Set<Long> sourceExamIdsParam = Sets.newHashSet();
        // Becomes true when source nums were given. Source types then narrow that set by
        // intersection. Example: nums resolve to {1,2} and types give {2,3}, leaving {2}. An empty
        // intersection returns an empty result at once.
        boolean bothCondition = false;
        if(CollectionUtils.isNotEmpty(req.getSourceExamNums())){
            List<QuestionSource> questionSources = questionSourceMapper.queryByNums(req.getSourceExamNums());
            sourceExamIdsParam = questionSources.stream().map(QuestionSource::getId).collect(Collectors.toSet());
            bothCondition = true;
        }
        if( CollectionUtils.isNotEmpty(req.getSourceTypes()) ){
            // Only the type lookup is limited to this business and to enabled sources; the lookup
            // by source num is not.
            List<QuestionSource> questionSources = questionSourceMapper.selectList(new LambdaQueryWrapper<QuestionSource>()
                    .eq(QuestionSource::getBizId,bizId)
                    .eq(QuestionSource::getEnabled,1)
                    .in(QuestionSource::getSourceType,req.getSourceTypes()));
            Set<Long> findQuestionSourceIds = questionSources.stream().map(QuestionSource::getId).collect(Collectors.toSet());
            if( bothCondition ){
                sourceExamIdsParam = new HashSet<>(CollectionUtils.intersection(sourceExamIdsParam, findQuestionSourceIds));
                if( CollectionUtils.isEmpty(sourceExamIdsParam) ){
                    return Lists.newArrayList();
                }
            }else{
                sourceExamIdsParam = findQuestionSourceIds;
            }
        }
        groupByKnowledgeAndSourceExamReq.setSourceExamIds(sourceExamIdsParam);
        if( CollectionUtils.isNotEmpty(req.getExcludeKnowledgeSourceExamList()) ){
            List<String> knowledgeNums = req.getExcludeKnowledgeSourceExamList().stream().map(KnowledgeSourceExamStrPair::getKnowledgeNum).distinct().collect(Collectors.toList());
            List<String> sourceExamNums = req.getExcludeKnowledgeSourceExamList().stream().map(KnowledgeSourceExamStrPair::getSourceExamNum).distinct().collect(Collectors.toList());
            Map<String, Long> knowledgeNum2Id = knowledgePointMapper.queryByNums(knowledgeNums);
            Map<String, Long> sourceExamNum2Id = questionSourceMapper.queryByNums(sourceExamNums).stream().collect(Collectors.toMap(QuestionSource::getNum, QuestionSource::getId));
            // A pair whose knowledge or source num does not resolve is still sent, with a null id
            // in that position.
            List<KnowledgeSourceExamPair> list = req.getExcludeKnowledgeSourceExamList().stream().map(a->{
                KnowledgeSourceExamPair pair = new KnowledgeSourceExamPair();
                pair.setKnowledgeId(knowledgeNum2Id.get(a.getKnowledgeNum()));
                pair.setSourceExamId(sourceExamNum2Id.get(a.getSourceExamNum()));
                return pair;
            }).collect(Collectors.toList());
            groupByKnowledgeAndSourceExamReq.setExcludeKnowledgeSourceExamList(list);
        }
        if( CollectionUtils.isNotEmpty(allExcludeQuestionsNums) ){
            List<Long> questionIds = questionsMapper.queryByNums(allExcludeQuestionsNums).stream().map(Questions::getId).collect(Collectors.toList());
            if( CollectionUtils.isNotEmpty(questionIds) ){
                groupByKnowledgeAndSourceExamReq.setExcludeQuestionIds(questionIds);
            }
        }
        // Paging is passed in here, and after the search the total count is read back from this
        // request's page object and copied into the caller's.
        groupByKnowledgeAndSourceExamReq.setPageDto(req.getPageDto());
        timer.stop();
        timer.start("groupByKnowledgeAndSourceExam");
        List<GroupByKnowledgeAndSourceExamDto> resultList = knowledgeQuestionEsService.groupByKnowledgeAndSourceExam(groupByKnowledgeAndSourceExamReq);
        timer.stop();
        // An empty search result returns before paging is written back.
        if( CollectionUtils.isEmpty(resultList) ){
            timer.prettyPrint();
            return Lists.newArrayList();
        }
        timer.start("wrapResult");
        if(Objects.nonNull(req.getPageDto())){
            //回填分页
            req.getPageDto().setCurPageCount(resultList.size());
            req.getPageDto().setCount(groupByKnowledgeAndSourceExamReq.getPageDto().getCount());
        }
        List<Long> knowledgeIds = Lists.newArrayList();
        List<Long> questionSourceIds = Lists.newArrayList();
        for(GroupByKnowledgeAndSourceExamDto dto : resultList){
            knowledgeIds.add(dto.getKnowledgeId());
            questionSourceIds.add(dto.getSourceExamId());
        }
        //一次性查询出所有知识点信息
        Map<Long, KnowledgePoint> knowledgeId2Entity = knowledgePointMapper.selectBatchIds(knowledgeIds).stream().collect(Collectors.toMap(KnowledgePoint::getId,a->a));
        Map<Long, QuestionSource> questionSourceId2Entity = questionSourceMapper.selectBatchIds(questionSourceIds).stream().collect(Collectors.toMap(QuestionSource::getId,a->a));
        List<KnowledgeSelectorRespItem> result = Lists.newArrayList();
        for(GroupByKnowledgeAndSourceExamDto dto : resultList){
            KnowledgeSelectorRespItem item = new KnowledgeSelectorRespItem();
            KnowledgePoint knowledgePoint = knowledgeId2Entity.get(dto.getKnowledgeId());
            if( Objects.nonNull(knowledgePoint) ){
                item.setKnowledgeNum(knowledgePoint.getNum());
                item.setKnowledgeName(knowledgePoint.getName());
            }else {
                item.setKnowledgeNum("");
                item.setKnowledgeName("");
            }
            item.setMaterialChoose(dto.getMaterialChooseCount());
            item.setSingleChoose(dto.getSingleChooseCount());
            item.setQuestionCount(dto.getQuestionCount());
            QuestionSource questionSource = questionSourceId2Entity.get(dto.getSourceExamId());
            if( Objects.nonNull(questionSource) ){
                item.setSourceType(questionSource.getSourceType());
                item.setSourceTypeDesc(SourceTypeEnum.get(questionSource.getSourceType()).getDesc());
                item.setSourceExamNum(questionSource.getNum());
                item.setSourceExamName(questionSource.getSourceName());
            }else{
                item.setSourceType(SourceTypeEnum.UNKNOW.getValue());
                item.setSourceTypeDesc(SourceTypeEnum.UNKNOW.getDesc());
                item.setSourceExamNum("");
                item.setSourceExamName("");
            }
            result.add(item);
        }
        timer.stop();
        timer.prettyPrint();
        return result;
    }

    /**
     * Unlike selector, runs one aggregation per condition. Each condition gets its own exclusions,
     * its own knowledge and source ids, and one result row, so the output order follows the
     * condition list. An unresolved knowledge num or source num leaves that filter unset instead
     * of failing the condition.
     */
    @Override
    public List<KnowledgeSelectorRespItem> selectorStatistic(KnowledgeSelectorStatisticReq req) {
        log.info("selectorStatistic with req={}", req);
        req.validate();
        Long bizId = req.getBizId();
        long startTime=System.currentTimeMillis();
        List<GroupByKnowledgeAndSourceExamDto> list = Lists.newArrayList();
        for(KnowledgeSourceExamStatisticItem item : req.getConditionList()){
            Set<String> allExcludeQuestionsNums = Sets.newHashSet();
            List<String> excludeExamNums = Lists.newArrayList();
            if( CollectionUtils.isNotEmpty(item.getExcludeUsageNums()) ){
                Set<Long> allExcludeUsageIds = examUsageService.getPosterityIdsByNums(bizId,item.getExcludeUsageNums());

                List<String> excludeUsageExamNums = examMapper.queryNumByUsageIds(bizId,allExcludeUsageIds);
                if( CollectionUtils.isNotEmpty(excludeUsageExamNums) ){
                    excludeExamNums.addAll(excludeUsageExamNums);
                }
            }

            if( CollectionUtils.isNotEmpty(item.getExcludeExamNums()) ){
                excludeExamNums.addAll(item.getExcludeExamNums());
            }
            if( CollectionUtils.isNotEmpty(excludeExamNums) ){
                excludeExamNums = excludeExamNums.stream().distinct().collect(Collectors.toList());
                //排除的考试
                List<String> examQuestionsNums = examQuestionsRelService.queryQuestionNumByExamNums(excludeExamNums);
                Map<String, String> num2ParentNum = questionService.queryNum2ParentNumByNums(examQuestionsNums);
                examQuestionsNums.addAll(num2ParentNum.values());
                if( CollectionUtils.isNotEmpty(examQuestionsNums) ){
                    allExcludeQuestionsNums.addAll(examQuestionsNums);
                }
            }

            if( CollectionUtils.isNotEmpty(item.getExcludeQuestionNums()) ){
                allExcludeQuestionsNums.addAll(item.getExcludeQuestionNums());
            }
            KnowledgeAndSourceExamStatisticReq knowledgeAndSourceExamStatisticReq = new KnowledgeAndSourceExamStatisticReq();
            knowledgeAndSourceExamStatisticReq.setBizId(bizId);
            if(StringUtils.isNotBlank(item.getKnowledgeNum())){
                KnowledgePoint knowledgePoint = knowledgePointMapper.selectByNum(item.getKnowledgeNum());
                if( Objects.nonNull(knowledgePoint) ){
                    knowledgeAndSourceExamStatisticReq.setKnowledgeId(knowledgePoint.getId());
                }
            }

            if(StringUtils.isNotEmpty(item.getSourceExamNum())){
                QuestionSource questionSource = questionSourceMapper.queryByNum(item.getSourceExamNum());
                if(Objects.nonNull(questionSource)){
                    knowledgeAndSourceExamStatisticReq.setSourceExamId(questionSource.getId());
                }
            }
            if( CollectionUtils.isNotEmpty(allExcludeQuestionsNums) ){
                List<Long> questionIds = questionsMapper.queryByNums(allExcludeQuestionsNums).stream().map(Questions::getId).collect(Collectors.toList());
                if( CollectionUtils.isNotEmpty(questionIds) ){
                    knowledgeAndSourceExamStatisticReq.setExcludeQuestionIds(questionIds);
                }
            }
            // One search call per condition, so response time grows with the length of the
            // condition list.
            GroupByKnowledgeAndSourceExamDto resultItem =esService.groupByKnowledgeAndSourceExam(knowledgeAndSourceExamStatisticReq);
            list.add(resultItem);
        }

        List<KnowledgeSelectorRespItem> result = Lists.newArrayList();
        long queryFinishTime=System.currentTimeMillis();
        //一次性查询出所有知识点信息
        List<Long> knowledgeIds = Lists.newArrayList();
        List<Long> questionSourceIds = Lists.newArrayList();
        for(GroupByKnowledgeAndSourceExamDto dto : list){
            knowledgeIds.add(dto.getKnowledgeId());
            questionSourceIds.add(dto.getSourceExamId());
        }
        Map<Long, KnowledgePoint> knowledgeId2Entity = knowledgePointMapper.selectBatchIds(knowledgeIds).stream().collect(Collectors.toMap(KnowledgePoint::getId,a->a));
        Map<Long, QuestionSource> questionSourceId2Entity = questionSourceMapper.selectBatchIds(questionSourceIds).stream().collect(Collectors.toMap(QuestionSource::getId,a->a));
        for(GroupByKnowledgeAndSourceExamDto dto : list){
            KnowledgeSelectorRespItem item = new KnowledgeSelectorRespItem();
            KnowledgePoint knowledgePoint = knowledgeId2Entity.get(dto.getKnowledgeId());
            if( Objects.nonNull(knowledgePoint) ){
                item.setKnowledgeNum(knowledgePoint.getNum());
                item.setKnowledgeName(knowledgePoint.getName());
            }else {
                item.setKnowledgeNum("");
                item.setKnowledgeName("");
            }
            item.setMaterialChoose(dto.getMaterialChooseCount());
            item.setSingleChoose(dto.getSingleChooseCount());
            item.setQuestionCount(dto.getQuestionCount());
            QuestionSource questionSource = questionSourceId2Entity.get(dto.getSourceExamId());
            if( Objects.nonNull(questionSource) ){
                item.setSourceType(questionSource.getSourceType());
                item.setSourceTypeDesc(SourceTypeEnum.get(questionSource.getSourceType()).getDesc());
                item.setSourceExamNum(questionSource.getNum());
                item.setSourceExamName(questionSource.getSourceName());
            }else{
                item.setSourceType(SourceTypeEnum.UNKNOW.getValue());
                item.setSourceTypeDesc(SourceTypeEnum.UNKNOW.getDesc());
                item.setSourceExamNum("");
                item.setSourceExamName("");
            }
            result.add(item);
        }
        // The first figure is the whole method; queryTime covers only up to the end of the
        // per-condition searches.
        log.info("selectorStatistic waste time={}, queryTime={}",System.currentTimeMillis()-startTime,queryFinishTime-startTime);
        return result;
    }

    @Override
    public List<String> queryAllQuestionNumInKnowledge(KnowledgeSourceExamReq req) {
        log.info("queryAllQuestionNumInKnowledge with req={}", req);
        req.validate();
        long startTime = System.currentTimeMillis();
        KnowledgeSourceExamScrollReq scrollReq = new KnowledgeSourceExamScrollReq();
        // Copies the properties whose names match into the scroll request, then returns a new
        // mutable list holding the nums from the search result.
        BeanUtils.copyProperties(req, scrollReq);
        QuestionIdEsResult esResult = esService.queryQuestionNumInKnowledge(scrollReq);
        List<String> questionNums = Lists.newArrayList();
        questionNums.addAll(esResult.getQuestionNums());
        log.info("queryAllQuestionNumInKnowledge wasteTime={}",System.currentTimeMillis()-startTime);
        return questionNums;
    }

    @Override
    public Long queryKnowledgeIdByNum(String num) {
        KnowledgePoint knowledgePoint = knowledgePointMapper.selectByNum(num);
        // Returns null for an unknown num. The lookup is not limited to any business.
        return Objects.nonNull(knowledgePoint)?knowledgePoint.getId():null;
    }

    @Override
    public Node queryNodeByFullNames(Long bizId, String[] knowledgeNames) {
        if (bizId == null || knowledgeNames == null) {
            log.info("queryNodeByFullNames: 输入为空, bizId:{}, knowledgeNames:{}", bizId, knowledgeNames);
            return null;
        }
        getNodeMap(bizId, CACHE_KEY);
        // Joins the path with "-", e.g. {"Math","Algebra"} becomes "Math-Algebra", and looks it up
        // in the inherited full-name index for this business.
        String fullName = String.join("-", knowledgeNames);
        return getNodeByFullName(bizId, CACHE_KEY, fullName);
    }

    /**
     * Loads in batches of 100 ids. Ids with no row are left out, and results come in partition
     * order. The lookup is not limited to any business.
     */
    @Override
    public List<KnowledgePoint> queryByIds(Set<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        List<KnowledgePoint> resultList = Lists.newArrayList();
        Lists.partition(Lists.newArrayList(ids), 100).forEach(
                list -> {
                    List<KnowledgePoint> points = this.knowledgePointMapper.selectBatchIds(list);
                    if (CollectionUtils.isNotEmpty(points)) {
                        resultList.addAll(points);
                    }
                }
        );
        return resultList;
    }



    /**
     * For every business, lists all points with per-point statistics (flat, with no tree roll-up)
     * and writes them into a Redis hash keyed prefix + bizId + "knowledgeCache", with the point id
     * as a string field. putAll adds or overwrites fields, and fields for ids no longer listed
     * stay in the hash.
     */
    @Override
    public void refreshKnowledgeStaticCache() {
        Set<Long> bizIds = businessCustomerMapper.queryAllBizIds();
        if (CollectionUtils.isEmpty(bizIds)) {
            return;
        }

        for (Long bizId : bizIds) {
            log.info("refresh knowledge static cache data bizId : {}", bizId);
            ExamRefreshData data = new ExamRefreshData();
            data.setBizId(bizId);
            try {
                KnowledgeListReq req = new KnowledgeListReq();
                req.setIsIncludeStatic(1);
                // Called with bizId directly, so no logged-in user is needed. A failure for one
                // business is logged, and the loop goes on with the next.
                List<KnowledgeItemDto> list = this.listWithId(bizId, req);
                Map<String, KnowledgeItemDto> knowledgeId2KnowledgeItemDtoMap = list.stream().collect(Collectors.toMap(item -> Long.toString(item.getId()),
                        Function.identity()));
                String key = redisKeyPrefix + bizId + "knowledgeCache";
                redisTemplate.opsForHash().putAll(key, knowledgeId2KnowledgeItemDtoMap);
            } catch (Exception e) {
                log.error("refresh knowledge static cache data  bizId: {},  error", bizId, e);
            }
        }
    }


}
