-- MySQL dump 10.13  Distrib 8.0.36, for Linux (x86_64)
--
-- Host: localhost    Database: test
-- ------------------------------------------------------

/*!40101 SET @OLD_CHARACTER_SET_CLIENT=@@CHARACTER_SET_CLIENT */;
/*!40101 SET NAMES utf8mb4 */;
/*!40014 SET @OLD_FOREIGN_KEY_CHECKS=@@FOREIGN_KEY_CHECKS, FOREIGN_KEY_CHECKS=0 */;

--
-- Table structure for table `dump_city`
--

DROP TABLE IF EXISTS `dump_city`;
/*!40101 SET @saved_cs_client     = @@character_set_client */;
CREATE TABLE `dump_city` (
  `id` int NOT NULL AUTO_INCREMENT,
  `name` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
/*!40101 SET character_set_client = @saved_cs_client */;

LOCK TABLES `dump_city` WRITE;
INSERT INTO `dump_city` VALUES (1,'北京'),(2,'O\'Hare');
UNLOCK TABLES;

/*!50003 DROP PROCEDURE IF EXISTS `dump_count` */;
DELIMITER ;;
CREATE PROCEDURE `dump_count`(OUT n int)
BEGIN
  SELECT COUNT(*) INTO n FROM dump_city;
END ;;
DELIMITER ;

/*!40014 SET FOREIGN_KEY_CHECKS=@OLD_FOREIGN_KEY_CHECKS */;
/*!40101 SET CHARACTER_SET_CLIENT=@OLD_CHARACTER_SET_CLIENT */;

-- Dump completed
