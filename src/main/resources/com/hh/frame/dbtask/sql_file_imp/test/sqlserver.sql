-- 部门表
DROP TABLE IF EXISTS [t_dept]
GO
CREATE TABLE [t_dept] (
  [id] int NOT NULL PRIMARY KEY,
  [name] nvarchar(50) NULL
)
GO

INSERT INTO [t_dept] ([id], [name]) VALUES (1, N'研发部')
GO
INSERT INTO [t_dept] ([id], [name]) VALUES (2, N'O''Brien')
GO
