/*
 * Checks the area tree endpoint against the seeded areas, and the delete endpoint against areas
 * made in the test. The class is transactional, so rows saved by the helper and by the save
 * endpoint are rolled back after each test. The delete test builds a three-level chain under a new
 * root, plus an unrelated top-level area. It deletes the root by id, then expects the whole chain
 * gone and the other area still present.
 */
package com.lordara.eboxjava.api;

import com.lordara.eboxjava.entity.Area;
import com.lordara.eboxjava.service.AreaService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The area tree and its delete (rows of the test are rolled back).
 */
@SpringBootTest
@Transactional
class AreaControllerTest {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    private AreaService areaService;

    /**
     * Saves an area under the given parent and returns it. MyBatis-Plus fills the generated areaId
     * on the saved entity, and the next call uses that id as its parent.
     */
    private Area area(String name, long parentId) {
        Area area = new Area();
        area.setAreaName(name);
        area.setParentId(parentId);
        areaService.save(area);
        return area;
    }

    @Test
    void treeNestsChildrenUnderTheirParentsFromTheRoots() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        // Expects three levels from the first root: its first building holds a room, and a second
        // building follows as its sibling.
        mvc.perform(get("/area/tree"))
                .andExpect(jsonPath("$.data[0].areaName").value("园区"))
                .andExpect(jsonPath("$.data[0].children[0].areaName").value("一号楼"))
                .andExpect(jsonPath("$.data[0].children[0].children[0].areaName").value("一层配电室"))
                .andExpect(jsonPath("$.data[0].children[1].areaName").value("二号楼"));
    }

    @Test
    void saveThenDeleteRemovesTheAreaAndAllItsDescendantsOnly() throws Exception {
        MockMvc mvc = MockMvcBuilders.webAppContextSetup(context).build();
        mvc.perform(post("/area/saveOrUpdate").contentType(MediaType.APPLICATION_JSON)
                .content("{\"areaName\":\"测试区\",\"parentId\":0}")).andExpect(jsonPath("$.data").value(true));
        // The save endpoint returns only true, so the new root is found again by its name. one()
        // needs that name to match a single row.
        Area root = areaService.lambdaQuery().eq(Area::getAreaName, "测试区").one();
        Area child = area("测试子区", root.getAreaId());
        Area grandchild = area("测试孙区", child.getAreaId());
        // Parent id 0 puts this area at the top level, like the new root, but outside the deleted
        // subtree.
        Area other = area("旁区", 0);
        // The request body is the bare area id as a JSON number.
        mvc.perform(post("/area/delete").contentType(MediaType.APPLICATION_JSON).content(String.valueOf(root.getAreaId())))
                .andExpect(jsonPath("$.code").value(200));
        assertNull(areaService.getById(root.getAreaId()));
        assertNull(areaService.getById(child.getAreaId()));
        assertNull(areaService.getById(grandchild.getAreaId()));
        assertEquals("旁区", areaService.getById(other.getAreaId()).getAreaName());
    }
}
