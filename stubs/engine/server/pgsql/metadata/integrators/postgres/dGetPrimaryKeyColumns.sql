/* Stand-in template of the batch engine's home (stubs/engine): PostgreSQL catalogs. */
select kcu.column_name from information_schema.table_constraints tc
join information_schema.key_column_usage kcu
  on kcu.constraint_name = tc.constraint_name and kcu.table_schema = tc.table_schema and kcu.table_name = tc.table_name
where tc.constraint_type = 'PRIMARY KEY' and tc.table_schema = '$SCHEMA' and tc.table_name = '$TABLE'
order by kcu.ordinal_position
