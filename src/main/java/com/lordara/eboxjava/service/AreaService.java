/*
 * Reads areas into a parent/child tree and deletes an area together with all of its descendants.
 * In both tasks the hierarchy is rebuilt in memory from a flat list that links each area to its
 * parent by parentId, and a parentId of 0 marks a root.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.Area;
import com.lordara.eboxjava.mapper.AreaMapper;
import com.lordara.eboxjava.vo.AreaVO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class AreaService extends ServiceImpl<AreaMapper, Area> {

    public List<AreaVO> queryAreaTree() {
        List<Area> areas = baseMapper.selectAreaList();
        return getAreaTree(areas);
    }

    /**
     * 将区域集合转换为树形结构
     * @param areas 区域列表
     * @return 一个树形结构的区域列表
     */
    private List<AreaVO> getAreaTree (List<Area> areas) {
        // Rows with a duplicate areaId keep the first one, and the LinkedHashMap preserves the
        // order returned by selectAreaList.
        Map<Long, AreaVO> areaMap = areas.stream().map(area -> {
            AreaVO areaVO = new AreaVO();
            BeanUtils.copyProperties(area, areaVO);
            return areaVO;
        }).collect(
                Collectors.toMap(AreaVO::getAreaId, Function.identity(),(item1, item2) -> item1, LinkedHashMap::new)
        );// 转换为以 areaId 为键、保持原顺序的 AreaVO 映射
        // parentId is unboxed for the comparison with 0, so a null parentId throws; an area whose
        // non-zero parent is not in the list appears nowhere in the tree.
        return areaMap.values().stream()
            .filter(areaVO -> areaVO.getParentId() == 0)
            .peek(areaVO -> buildChildren(areaVO, areaMap)) // 为根节点构建子节点
            .collect(Collectors.toList());
    }


    /**
     * 树形构建
     * @param parent 父节点
     * @param areaMap 需要构造的数据源
     */
    private void buildChildren (AreaVO parent, Map<Long, AreaVO> areaMap) {
        // Each level rescans the whole map, so building the tree takes quadratic time, and the
        // parent links must not form a cycle or the recursion never ends.
        parent.setChildren(
            areaMap.values().stream()
                .filter(child -> child.getParentId().equals(parent.getAreaId()))
                .peek(child -> buildChildren(child, areaMap)) // 递归构建下级
                .collect(Collectors.toList())
        );
    }

    /**
     * 所有的下级都会被删除
     * @param areaId 区域id
     */
    public void deleteArea(Long areaId) {
        // All areas are loaded once and descendants are resolved in memory, so a single IN delete
        // removes the whole subtree.
        List<Area> areas = baseMapper.selectList(Wrappers.lambdaQuery());
        List<Long> areaIds = getUnderlingIds(areaId, areas);
        areaIds.add(areaId);
        this.remove(Wrappers.<Area>lambdaQuery().in(Area::getAreaId, areaIds));
    }

    /**
     * 递归获取下级
     *
     * @param parentId 父id
     * @param areas    所有区域
     * @return 下级id集合
     */
    private List<Long> getUnderlingIds(Long parentId, List<Area> areas) {
        List<Long> result = new ArrayList<>();
        for (Area area : areas) {
            // For example, deleting 1 when area 2 has parent 1 and area 3 has parent 2 collects
            // [2, 3], then adds 1; areas with a null parentId are never matched.
            if (parentId.equals(area.getParentId())) {
                result.add(area.getAreaId());

                List<Long> childIds = getUnderlingIds(area.getAreaId(), areas);
                result.addAll(childIds);
            }
        }
        return result;
    }

}
