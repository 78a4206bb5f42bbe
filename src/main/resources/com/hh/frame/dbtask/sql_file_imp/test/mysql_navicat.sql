/*
 Navicat Premium Data Transfer

 Source Server Type    : MySQL
 Target Server Type    : MySQL
 File Encoding         : 65001
*/

SET NAMES utf8mb4;
SET FOREIGN_KEY_CHECKS = 0;

-- ----------------------------
-- Table structure for nv_user
-- ----------------------------
DROP TABLE IF EXISTS `nv_user`;
CREATE TABLE `nv_user`  (
  `id` int NOT NULL,
  `name` varchar(20) CHARACTER SET utf8mb4 NULL DEFAULT NULL COMMENT '姓名',
  PRIMARY KEY (`id`) USING BTREE
) ENGINE = InnoDB CHARACTER SET = utf8mb4 ROW_FORMAT = Dynamic;

-- ----------------------------
-- Records of nv_user
-- ----------------------------
INSERT INTO `nv_user` VALUES (1, '张三');
INSERT INTO `nv_user` VALUES (2, 'li si');

-- ----------------------------
-- View structure for nv_user_v
-- ----------------------------
DROP VIEW IF EXISTS `nv_user_v`;
CREATE VIEW `nv_user_v` AS select `nv_user`.`name` AS `name` from `nv_user`;

SET FOREIGN_KEY_CHECKS = 1;
