/*
 * MyBatis-Plus service for Resume rows, with only the inherited CRUD operations and no data-source
 * annotation.
 */
package com.lordara.eboxjava.service;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.lordara.eboxjava.entity.Resume;
import com.lordara.eboxjava.mapper.ResumeMapper;

import org.springframework.stereotype.Service;

@Service
public class ResumeService extends ServiceImpl<ResumeMapper, Resume> {



}
