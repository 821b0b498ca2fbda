/* Stand-in template of the batch engine's home (stubs/engine): the columns of one PostgreSQL catalog for the sync:
   schema, table, ordinal, column, java.sql.Types code, length, precision, scale, platform type, table type, tags */
select c.table_schema, c.table_name, c.ordinal_position, c.column_name,
       case when data_type in ('integer','int') then 4 when data_type = 'bigint' then -5 when data_type in ('smallint','tinyint') then 5
            when data_type in ('numeric','decimal') then 3 when data_type in ('real','float') then 7 when data_type in ('double precision','double') then 8
            when data_type = 'boolean' then 16 when data_type = 'date' then 91 when data_type like 'timestamp%' or data_type = 'datetime' then 93
            when data_type in ('character','char') then 1 when data_type in ('character varying','varchar','text') then 12 else 1111 end,
       coalesce(c.character_maximum_length, c.numeric_precision, 0), coalesce(c.numeric_precision, 0), coalesce(c.numeric_scale, 0),
       c.data_type, t.table_type, ''
from information_schema.columns c
join information_schema.tables t on t.table_catalog = c.table_catalog and t.table_schema = c.table_schema and t.table_name = c.table_name
where c.table_catalog = '$DATABASE' and c.table_schema not in ('pg_catalog', 'information_schema')
order by 1, 2, 3
